/*
 * Part of the Oracle JDBC driver stand-in (see OracleDriver): turns the Oracle SQL that H2 does not
 * run into SQL it runs with the same rows. EMPTY_CLOB() becomes an empty CLOB value, and the (+)
 * outer joins of a query's where clause become LEFT JOINs: each table (or inline view) whose
 * columns carry (+) is joined after the tables its conditions refer to, with those conditions as
 * its ON clause; the other conditions stay in the where clause. Since that can move a table, the
 * positions of the ? parameters are kept: getPositions gives where an Oracle parameter went.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OracleSql {

    /** The (+) rewrites, which read the tables' columns: the DAOs' few queries, kept once. */
    private static final Map<String, OracleSql> CACHE = new ConcurrentHashMap<String, OracleSql>();
    private static final Pattern PARAMETER = Pattern.compile("\\{P(\\d+)\\}");
    private static final Pattern OUTER_COLUMN = Pattern.compile("([\\w$#.]+)\\s*\\(\\+\\)");
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][\\w$#]*(\\.[A-Za-z_][\\w$#]*)?");

    private final String oracleSql;
    private final String sql;
    /** For each parameter of the H2 SQL (from 0), the Oracle parameter it takes (from 1). */
    private final int[] origins;

    private OracleSql(String oracleSql, String sql, int[] origins) {
        this.oracleSql = oracleSql;
        this.sql = sql;
        this.origins = origins;
    }

    String getOracleSql() {
        return oracleSql;
    }

    String getSql() {
        return sql;
    }

    /** The positions (from 1) in the H2 SQL of the Oracle parameter index. */
    int[] getPositions(int index) {
        int count = 0;
        for (int origin : origins) if (origin == index) count++;
        int[] positions = new int[count];
        for (int i = 0, j = 0; i < origins.length; i++) if (origins[i] == index) positions[j++] = i + 1;
        return positions;
    }

    static OracleSql rewrite(Connection con, String oracleSql) throws SQLException {
        OracleSql cached = CACHE.get(oracleSql);
        if (cached != null) return cached;
        // Each ? becomes {Pn} so that it can be followed when clauses move.
        StringBuilder marked = new StringBuilder();
        boolean quoted = false;
        int n = 0;
        for (char c : oracleSql.toCharArray()) {
            if (c == '\'') quoted = !quoted;
            if (c == '?' && !quoted) marked.append("{P").append(++n).append('}');
            else marked.append(c);
        }
        String text = marked.toString().replaceAll("(?i)EMPTY_CLOB\\s*\\(\\s*\\)", "CAST(X'' AS CLOB)");
        boolean outer = text.contains("(+)");
        if (outer) text = outerJoins(con, text);
        List<Integer> origins = new ArrayList<Integer>();
        Matcher m = PARAMETER.matcher(text);
        while (m.find()) origins.add(Integer.valueOf(m.group(1)));
        int[] order = new int[origins.size()];
        for (int i = 0; i < order.length; i++) order[i] = origins.get(i).intValue();
        OracleSql result = new OracleSql(oracleSql, PARAMETER.matcher(text).replaceAll("?"), order);
        if (outer) CACHE.put(oracleSql, result);
        return result;
    }

    private static String outerJoins(Connection con, String text) throws SQLException {
        int from = keyword(text, "from", 0);
        int where = keyword(text, "where", from);
        int tail = text.length();
        for (String end : new String[] {"group", "order", "having", "union", "minus"}) {
            int i = keyword(text, end, where);
            if (i >= 0 && i < tail) tail = i;
        }
        if (from < 0 || where < 0) throw new SQLException("(+) outside a where clause: " + text);
        List<String> items = split(text.substring(from + 4, where), ",");
        List<String> conditions = split(text.substring(where + 5, tail), "and");

        List<Set<String>> columns = new ArrayList<Set<String>>();
        List<String> names = new ArrayList<String>();
        for (String item : items) {
            String probe = PARAMETER.matcher(item).replaceAll("NULL");
            Set<String> set = new HashSet<String>();
            Statement st = con.createStatement();
            try {
                ResultSet rs = st.executeQuery("select * from " + probe + " where 1 = 0");
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) set.add(md.getColumnLabel(i).toUpperCase());
            } finally {
                st.close();
            }
            columns.add(set);
            String[] words = item.substring(item.startsWith("(") ? close(item, 0) + 1 : 0).trim().split("\\s+");
            names.add(words[words.length - 1].toUpperCase());
        }

        List<List<String>> joins = new ArrayList<List<String>>();
        for (int i = 0; i < items.size(); i++) joins.add(new ArrayList<String>());
        List<String> remaining = new ArrayList<String>();
        for (String condition : conditions) {
            Matcher m = OUTER_COLUMN.matcher(condition);
            if (!m.find()) {
                remaining.add(condition);
                continue;
            }
            int owner = owner(m.group(1).toUpperCase(), names, columns);
            if (owner < 0) throw new SQLException("Unknown column " + m.group(1) + " in " + text);
            joins.get(owner).add(condition.replace("(+)", ""));
        }

        StringBuilder fromClause = new StringBuilder();
        List<Integer> placed = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (!joins.get(i).isEmpty()) continue;
            fromClause.append(placed.isEmpty() ? "" : " CROSS JOIN ").append(items.get(i));
            placed.add(i);
        }
        while (placed.size() < items.size()) {
            int before = placed.size();
            for (int i = 0; i < items.size(); i++) {
                if (placed.contains(i) || !dependencies(i, joins.get(i), names, columns).stream().allMatch(placed::contains)) continue;
                fromClause.append(" LEFT JOIN ").append(items.get(i)).append(" ON ").append(String.join(" AND ", joins.get(i)));
                placed.add(i);
            }
            if (placed.size() == before) throw new SQLException("Circular (+) joins in " + text);
        }
        String whereClause = remaining.isEmpty() ? "1 = 1" : String.join(" and ", remaining);
        return text.substring(0, from) + "from " + fromClause + " where " + whereClause + " " + text.substring(tail);
    }

    /** The item whose columns hold the column (qualified or not), or -1. */
    private static int owner(String column, List<String> names, List<Set<String>> columns) {
        int dot = column.lastIndexOf('.');
        for (int i = 0; i < names.size(); i++) {
            if (dot >= 0 ? names.get(i).equals(column.substring(0, dot)) : columns.get(i).contains(column)) return i;
        }
        return -1;
    }

    private static Set<Integer> dependencies(int item, List<String> conditions, List<String> names, List<Set<String>> columns) {
        Set<Integer> result = new HashSet<Integer>();
        for (String condition : conditions) {
            Matcher m = IDENTIFIER.matcher(PARAMETER.matcher(condition).replaceAll(" "));
            while (m.find()) {
                int owner = owner(m.group().toUpperCase(), names, columns);
                if (owner >= 0 && owner != item) result.add(owner);
            }
        }
        return result;
    }

    /** The first position at or after start of the keyword at the top level, or -1. */
    private static int keyword(String text, String word, int start) {
        if (start < 0) return -1;
        int depth = 0;
        boolean quoted = false;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') quoted = !quoted;
            if (quoted) continue;
            if (c == '(') depth++;
            if (c == ')') depth--;
            if (depth == 0 && text.regionMatches(true, i, word, 0, word.length())
                    && (i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1)) && text.charAt(i - 1) != '_')
                    && (i + word.length() == text.length() || !Character.isLetterOrDigit(text.charAt(i + word.length())) && text.charAt(i + word.length()) != '_')) {
                return i;
            }
        }
        return -1;
    }

    /** The parts of text between the separator (a comma or a keyword) at the top level. */
    private static List<String> split(String text, String separator) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        while (true) {
            int i = separator.equals(",") ? comma(text, start) : keyword(text, separator, start);
            String part = text.substring(start, i < 0 ? text.length() : i).trim();
            if (!part.isEmpty()) parts.add(part);
            if (i < 0) return parts;
            start = i + separator.length();
        }
    }

    private static int comma(String text, int start) {
        int depth = 0;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(') depth++;
            if (c == ')') depth--;
            if (c == ',' && depth == 0) return i;
        }
        return -1;
    }

    /** The position of the parenthesis that closes the one at open. */
    private static int close(String text, int open) {
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            if (text.charAt(i) == '(') depth++;
            if (text.charAt(i) == ')' && --depth == 0) return i;
        }
        return text.length() - 1;
    }
}
