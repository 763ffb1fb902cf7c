/*
 * Holds a status_chg_table list whose entries each carry a name, status and time.
 */
package com.jalrarex.master.order;

import java.util.List;

public  class chg_table{
    public List<tables> status_chg_table;

    public class tables{
        public String name;
        public int status;
        public int time;
    }

}
