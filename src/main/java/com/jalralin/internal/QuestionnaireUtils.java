/*
 * A null name stays null; for example, "  Daily Check " becomes "daily check". Locale.ROOT keeps
 * the lower-casing the same whatever the device locale is.
 */
package com.jalralin.internal;

import java.util.Locale;

/**
 * Questionnaire names are stored trimmed and in lower case, so one questionnaire keeps one name.
 */
class QuestionnaireUtils {
    static String normalizeName(String name) {
        return name == null ? null : name.trim().toLowerCase(Locale.ROOT);
    }
}
