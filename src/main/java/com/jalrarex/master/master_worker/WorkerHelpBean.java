package com.jalrarex.master.master_worker;

import java.util.List;

/**
 * Response of the help read request. data holds the saved text and the chosen question ids.
 */
public class WorkerHelpBean {
    public int ret;
    public DataBean data;

    public static class DataBean {
        public String content;
        public List<Integer> questionids;
    }
}
