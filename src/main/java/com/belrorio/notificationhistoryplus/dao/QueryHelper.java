package com.belrorio.notificationhistoryplus.dao;

/**
 * Selection clauses and their arguments for the notifications queries. Each clause comes with a
 * method returning its arguments, in the order of its ? placeholders.
 */
public class QueryHelper {

    /**
     * Every stored text column of the notifications table, in the order of the keyword clause and
     * of its arguments.
     */
    private static final String[] keywordColumns = { DBHelper.COLUMN_NOTIFICATION_TITLE,
                                                     DBHelper.COLUMN_NOTIFICATION_TEXT_LINES,
                                                     DBHelper.COLUMN_NOTIFICATION_TEXT,
                                                     DBHelper.COLUMN_NOTIFICATION_SUB_TEXT,
                                                     DBHelper.COLUMN_NOTIFICATION_TICKER_TEXT,
                                                     DBHelper.COLUMN_NOTIFICATION_CONVERSATION_TITLE,
                                                     DBHelper.COLUMN_NOTIFICATION_INFO_TEXT,
                                                     DBHelper.COLUMN_NOTIFICATION_SUMMARY_TEXT,
                                                     DBHelper.COLUMN_NOTIFICATION_TITLE_BIG};

    public static final String typeQuerySelection = DBHelper.COLUMN_NOTIFICATION_TYPE + " = ?";

    /**
     * "(title LIKE ? OR text_lines LIKE ? OR ... OR title_big LIKE ?)". SQLite LIKE ignores case
     * for ASCII letters only.
     */
    public static final String keywordQuerySelection = getKeywordQuerySelection();

    public static final String packageNameQuerySelection = DBHelper.COLUMN_NOTIFICATION_PACKAGE_NAME + " = ?";

    /**
     * Join {@code clause} to {@code selection} with AND, or return the clause alone when the
     * selection is null or empty
     * @param selection
     * @param clause
     * @return the joined selection
     */
    public static String getQuerySelection(String selection, String clause) {
        if (selection == null || selection.isEmpty()) return clause;
        return selection + " AND " + clause;
    }

    /**
     * @param type
     * @return the argument of {@code typeQuerySelection}
     */
    public static String[] getTypeQuerySelectionArgs(int type) {
        return new String[]{ String.valueOf(type) };
    }

    /**
     * The text is matched anywhere in a column, so it is given once per column as "%text%". The %
     * and _ characters of the text keep their LIKE meaning.
     * @param text
     * @return the arguments of {@code keywordQuerySelection}
     */
    public static String[] getKeywordQuerySelectionArgs(String text) {
        String[] args = new String[keywordColumns.length];
        for (int i = 0; i < keywordColumns.length; i++) {
            args[i] = "%" + text + "%";
        }
        return args;
    }

    /**
     * @param packageName
     * @return the argument of {@code packageNameQuerySelection}
     */
    public static String[] getPackageNameQuerySelectionArgs(String packageName) {
        return new String[]{ packageName };
    }

    private static String getKeywordQuerySelection() {
        StringBuilder selection = new StringBuilder("(");
        for (int i = 0; i < keywordColumns.length; i++) {
            if (i > 0) selection.append(" OR ");
            selection.append(keywordColumns[i]).append(" LIKE ?");
        }
        return selection.append(")").toString();
    }
}
