/*
 * Keeps one shared, process-wide list of BCInterface listeners and passes each broadcast task with
 * its data to them. register skips a listener already in the list. dispatchSingle stops at the
 * first listener whose processMsg returns true, while dispatchMulti calls every listener. Both
 * drop null entries as they walk the list.
 */
package com.jalrarex.master.order;

import java.util.ArrayList;
import java.util.List;

//BC --> Broadcast
public class BCDispatch
{
    private static final BCDispatch ourInstance = new BCDispatch();

    private List<BCInterface> m_targets;

    public static BCDispatch getInstance() {
        return ourInstance;
    }

    private BCDispatch() {
        m_targets = new ArrayList<BCInterface>();
    }
    public void register(BCInterface tg)
    {
        if (!m_targets.contains(tg))
        {
            m_targets.add(tg);
        }
    }
    public void unRegister(BCInterface tg)
    {
        if (m_targets.contains(tg))
        {
            m_targets.remove(tg);
        }
    }
    public void dispatchSingle(BCTask task, Object ...data)
    {
        for (int i=0; i<m_targets.size(); )
        {
            if (m_targets.get(i) == null)
            {
                m_targets.remove(i);
                // No ++i here, because remove shifts the next listener down into slot i.
                continue;
            }
            if (m_targets.get(i).processMsg(task, data))
            {
                break;
            }
            ++ i;
        }
    }
    public void dispatchMulti(BCTask task, Object ...data)
    {
        for (int i=0; i<m_targets.size(); )
        {
            if (m_targets.get(i) == null)
            {
                m_targets.remove(i);
                continue;
            }
            m_targets.get(i).processMsg(task, data);
            ++ i;
        }
    }
}
