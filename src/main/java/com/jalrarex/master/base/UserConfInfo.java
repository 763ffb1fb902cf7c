/*
 * Plain data holder for option lists: each public list field holds entries of one nested type, and
 * there is no logic here. Most nested types pair a type_id with a data list of rows, while others
 * are flat rows. Only TQuestionOptionEntity and TCancelReasonOptionEntity are static. The rest are
 * inner classes, so each instance is tied to an enclosing object and can be built by hand only
 * through one.
 */
package com.jalrarex.master.base;

import java.util.List;

public class UserConfInfo {

    public List<TMaintainOptionEntity> t_maintain_option;

    public List<TDevattrOfDevtypeEntity> t_devattr_of_devtype;

    public List<TAppraiseOptionEntity> t_appraise_option;

    public List<TIndustryOptionEntity> t_industry_option;

    public List<TFaultOptionEntity> t_fault_option;
    public List<TCleanOptionEntity> t_clean_option;

    public List<TBrandOptionEntity> t_brand_option;
    public List<TDevattrOptionEntity> t_devattr_option;
    public List<TQuestionOptionEntity> t_question_option;
    public List<TErrorOptionEntity> t_error_option;
    public List<TDevtypeTimeCoefficientCfgEntity> t_devtype_time_coefficient_cfg;

    public List<TComplaintOptionEntity> t_complaint_option;
    public List<TComplaintDealOptionEntity> t_complaint_deal_option;

    /**
     * Typed as TChgmstReasonOptionEntity, which has the same fields as TCancelReasonOptionEntity
     * but its own DataEntity1 row class, so entries of the two lists are not interchangeable.
     */
    public List<TChgmstReasonOptionEntity> t_mstcancel_reason_option;

    public List<TCancelReasonOptionEntity> t_cancel_reason_option;

    public List<TDevtype1001CfgEntity> t_devtype_1001_cfg;
    public List<TDevtype1001SubclassOptionEntity> t_devtype_1001_subclass_option;
    public List<TDevtypeHpCoefficientCfgEntity> t_devtype_hp_coefficient_cfg;
    public List<TDevtypeOptionEntity> t_devtype_option;
    /**
     * Held as a raw string; nothing here parses it.
     */
    public String create_time;

    public List<TBasicTimeCfgEntity> t_basic_time_cfg;
    public List<TInstallOption> t_install_option;

    /**
     * Static, so it can be created without a UserConfInfo instance.
     */
    public static class TQuestionOptionEntity {
        public String descript;
        public int id;
    }

    public class TErrorOptionEntity {
        public int errno;
        public String errmsg;
    }

    /**
     * Three plain integers with no checks; any ordering of start and stop is left to the code that
     * reads them.
     */
    public class TDevtypeTimeCoefficientCfgEntity {
        public int start;
        public int stop;
        public int coefficient;
    }

    public static class TCancelReasonOptionEntity {
        public List<DataEntity> reason_option;
        public String rpt_descript;
        public int rpt_type;

        /**
         * isSelect is not filled from the other fields and starts false. It is a mutable
         * per-object flag, so setting it changes that entry for every holder of the same list.
         */
        public class DataEntity {
            public String descript;
            public int id;
            public boolean isSelect = false;
        }
    }

    public class TChgmstReasonOptionEntity {
        public String rpt_descript;
        public int rpt_type;

        public List<DataEntity1> reason_option;

        /**
         * Same shape as DataEntity in TCancelReasonOptionEntity, including the isSelect flag that
         * starts false.
         */
        public class DataEntity1 {
            public String descript;
            public int id;
            public boolean isSelect = false;
        }
    }

    public class TComplaintOptionEntity {
        public String reason;
        public int type ;
        public int reason_id;
    }

    public class TComplaintDealOptionEntity {
        public int type;
        public String descript;
        public int deal_id;
    }

    /**
     * Groups rows by type_id; each row carries a difficulty_degree_min and difficulty_degree_max
     * pair, with no check that min is below max.
     */
    public class TMaintainOptionEntity {
        public int type_id;

        public List<DataEntity> data;

        public class DataEntity {
            public String descript;
            public int id;
            public int difficulty_degree_min;
            public int difficulty_degree_max;
        }
    }

    public class TDevattrOfDevtypeEntity {
        public int type_id;
        public List<DataEntity> data;

        public class DataEntity {
            public int attr_id;
            public int required;
        }
    }

    public class TAppraiseOptionEntity {
        public String descript;
        public int id;
        public int level;
        public int type;
    }

    public class TIndustryOptionEntity {
        public String descript;
        public int id;
    }

    public class TFaultOptionEntity {
        public int type_id;

        public List<DataEntity> data;

        /**
         * Same row shape as the maintain and clean rows, but a separate class, so values cannot be
         * moved between the lists without copying.
         */
        public class DataEntity {
            public String descript;
            public int id;
            public int difficulty_degree_min;
            public int difficulty_degree_max;
        }
    }

    public class TCleanOptionEntity {
        public int type_id;

        public List<DataEntity> data;
        public class DataEntity {
            public String descript;
            public int id;
            public int difficulty_degree_min;
            public int difficulty_degree_max;
        }
    }

    public class TBrandOptionEntity {
        public int type_id;

        public List<DataEntity> data;

        /**
         * Brand rows carry an integer coefficient and level alongside the descriptive fields.
         */
        public class DataEntity {
            public String address;
            public int brand_id;
            public int coefficient;
            public String descript;
            public int level;
        }
    }

    public class TDevattrOptionEntity {
        public int attr_id;
        public String descript;
        public String field_name;
        public String unit;
    }

    public class TDevtype1001CfgEntity {
        public int brand_id;
        public int main_period;
    }

    public class TDevtype1001SubclassOptionEntity {
        public int type_id;
        public List<DataEntity> data;

        public class DataEntity {
            public int class_id;
            public String descript;
        }
    }

    public class TDevtypeHpCoefficientCfgEntity {
        public int type_id;

        public List<DataEntity> data;

        /**
         * Each row pairs a power value with a coefficient, listed under the owning type_id.
         */
        public class DataEntity {
            public int power;
            public int coefficient;
        }
    }

    public class TDevtypeOptionEntity {
        public int type_id;
        public String descript;
    }

    public class TBasicTimeCfgEntity {
        public int basic_time;
        public int type_id;
    }

    public class TInstallOption {
        public int type_id;
        public List<DataEntity> data;

        public class DataEntity {
            public  int id;
            public String descript;
        }
    }
}
