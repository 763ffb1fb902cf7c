/*
 * Holds a response made of a ret code plus the user's profile in UserData. UserData is a
 * non-static inner class, so each instance belongs to a UserInfo instance.
 */
package com.jalrarex.master.account;

public class UserInfo
{
    public int ret;
    public UserData data;
    
    /**
     * Replaces data with a fresh UserData in which every String is null except mstid, and has_pw
     * is 0.
     */
    public void reset()
    {
        this.data = new UserData();
    }
    
    public class UserData
    {
        /**
         * Starts as "" rather than null, unlike the other string fields.
         */
        public String mstid="";
        public String nick;
        public String status;
        public String online;
        public String phone;
        public String email;
        public String sex;
        public String descript;
        public String reg_time;
        public String field;
        public String work_experience;
        public String rpt_count;
        public String si;
        public String country;
        public String city;
        public int has_pw;
    }
}
