package base;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads City.xml (&lt;province name=".."&gt;&lt;city name=".."&gt;..&lt;/city&gt;&lt;/province&gt;) into
 * province -&gt; cities, both in file order. Deeper elements (districts) are skipped.
 */
public class SaxCityParser extends DefaultHandler {
    private Map<String, List<String>> regions;
    private List<String> cities;

    public Map<String, List<String>> parse(InputStream is) throws Exception {
        regions = new LinkedHashMap<String, List<String>>();
        SAXParserFactory.newInstance().newSAXParser().parse(is, this);
        return regions;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("province".equals(qName)) {
            cities = new ArrayList<String>();
            regions.put(attributes.getValue("name"), cities);
        } else if ("city".equals(qName)) {
            cities.add(attributes.getValue("name"));
        }
    }
}
