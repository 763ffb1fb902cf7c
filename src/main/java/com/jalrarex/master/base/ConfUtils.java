/*
 * Reads the question options from the config that AccountManager holds and maps an option id to
 * its text by a linear search.
 */
package com.jalrarex.master.base;

import java.util.List;

/**
 * Lookups in the cached config (UserConfInfo) that AccountManager saves.
 */
public class ConfUtils {

    public static List<UserConfInfo.TQuestionOptionEntity> getTQuestionOptionBeans() {
        return AccountManager.getInstance().getConfInfo().t_question_option;
    }

    /**
     * Text of question option id, or "" when the config has no such option.
     */
    public static String getQuestionDataDescript(int id) {
        List<UserConfInfo.TQuestionOptionEntity> list = getTQuestionOptionBeans();
        // A config without options gives "" just like an unknown id, so a caller cannot tell the
        // two apart.
        if (list != null) {
            for (UserConfInfo.TQuestionOptionEntity entity : list) {
                // The first match wins if ids repeat.
                if (entity.id == id) {
                    return entity.descript;
                }
            }
        }
        return "";
    }
}
