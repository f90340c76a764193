/*
 * Rewrites the SQL that Hibernate generates for paged queries into Oracle row-number paging,
 * extending Oracle9iDialect. getLimitString picks the path: ordered selects go to
 * getOrderedLimitString, which numbers rows with row_number() over the ORDER BY, and all others
 * are wrapped in nested rownum selects. QueryManager shares OPTIMIZER_HINT with this class,
 * appending it as a JPQL predicate that the ordered path finds in the SQL and swaps for a
 * FIRST_ROWS hint comment. In every output the first placeholder is the upper row bound and, with
 * an offset, the second is the offset.
 */
package ge.gov.mia.querymanager;

import java.util.StringTokenizer;

import org.hibernate.dialect.Oracle9iDialect;

public class OracleDialect extends Oracle9iDialect {
    
    private static final String FIRST_ROWS_OPTIMIZER = "/*+ FIRST_ROWS */";
    public static final String OPTIMIZER_HINT = "AND 'first_rows'='first_rows'";

    /**
     * Only a lowercase "order by" takes the ordered path, and an uppercase ORDER BY falls through
     * to the rownum wrapping, as does a select distinct, whose distinct must stay first in its select.
     */
    @Override
    public String getLimitString(String querys, boolean hasOffset) {
        String sql = querys.trim();
        int orderIndex = sql.indexOf("order by", 0);
        if (orderIndex != -1 && !sql.toLowerCase().startsWith("select distinct ")) {
            return getOrderedLimitString(sql, orderIndex, hasOffset);
        }
        boolean isForUpdate = false;
        if (sql.toLowerCase().endsWith(" for update")) {
            // 11 is the length of " for update"; the clause is cut here and re-appended after the
            // wrappers.
            sql = sql.substring(0, sql.length() - 11);
            isForUpdate = true;
        }
        StringBuilder pagingSelect = new StringBuilder(sql.length() + 100);
        if (hasOffset) {
            // With an offset, the inner select numbers the rows already capped by rownum as
            // rownum_, and the outer one drops rows up to the offset; for example, binds 30 and 20
            // give rows 21 through 30.
            pagingSelect.append("select * from ( select row_.*, rownum rownum_ from ( ");
        } else {
            pagingSelect.append("select * from ( ");
        }
        pagingSelect.append(sql);
        if (hasOffset) {
            pagingSelect.append(" ) row_ where rownum <= ?) where rownum_ > ?");
        } else {
            pagingSelect.append(" ) where rownum <= ?");
        }
        if (isForUpdate) {
            pagingSelect.append(" for update");
        }
        return pagingSelect.toString();
    }

    private String getOrderedLimitString(String sql, int orderIndex, boolean hasOffset) {
        String orderBy = sql.substring(sql.indexOf("order by", 0), sql.length());
        // orderIndex - 1 also drops the character just before "order by", expected to be a space.
        sql = sql.substring(0, orderIndex - 1);

        // The select keyword is cut off so the select list can be prefixed with the row_number
        // column; this presumes the text starts with select.
        sql = sql.substring("select".length(), sql.length());

        String alias = "";
        StringTokenizer tokenizer = new StringTokenizer(sql);
        boolean isToken = false;
        boolean isEnd = false;

        // The first pass only checks whether a bare "*" appears in the select list before from,
        // because the star must then be qualified by an alias once another column precedes it.
        while (tokenizer.hasMoreTokens() && !isEnd && !isToken) {
            String queryElement = tokenizer.nextToken();
            isToken = queryElement.equals("*");

            if (!isToken) {
                isEnd = queryElement.equals("from") || queryElement.equals("FROM");
            }
        }

        tokenizer = new StringTokenizer(sql);

        if (isToken) {
            isToken = false;

            while (tokenizer.hasMoreTokens() && !isToken) {
                String queryElement = tokenizer.nextToken();
                isToken = queryElement.equals("from") || queryElement.equals("FROM");

                if (isToken) {
                    // This reads the table name after "from" and then the alias token; a table
                    // without an alias qualifies the star by its own name.
                    alias = tokenizer.nextToken();
                    // A missing token after the table name is marked ";" so it counts as no alias.
                    queryElement = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : ";";
                    if (queryElement.equals("as") || queryElement.equals("AS")) {
                        queryElement = tokenizer.nextToken();
                    }
                    if (!queryElement.equals("where") && !queryElement.equals("WHERE")
                            && !queryElement.equals(";")) {
                        alias = queryElement;
                    }
                }
            }
        }

        // A " for update" follows the ORDER BY, so it is cut off the order text.
        boolean isForUpdate = false;
        if (orderBy.toLowerCase().endsWith(" for update")) {
            orderBy = orderBy.substring(0, orderBy.length() - 11);
            isForUpdate = true;
        }

        StringBuilder pagingSelect = new StringBuilder(sql.length() + 100);
        pagingSelect.append("select * from (select ");
        // Hibernate writes the hint's AND in lower case.
        int hintIndex = sql.toLowerCase().indexOf(OPTIMIZER_HINT.toLowerCase());
        if (hintIndex != -1) {
            // Cutting at the hint drops the predicate itself; this relies on the predicate being
            // the last text before ORDER BY, as QueryManager appends it.
            sql = sql.substring(0, hintIndex);
            pagingSelect.append(FIRST_ROWS_OPTIMIZER);
        }
        pagingSelect.append("  row_number() over (");
        pagingSelect.append(orderBy);
        pagingSelect.append(") rownum_,");
        // For "select * from emp e where x = 1 order by id" the alias found is e, so the star of
        // the rebuilt select list is prefixed with "e.".
        if (isToken && alias.length() > 0) {
            pagingSelect.append(alias.trim()).append(".");
        }
        pagingSelect.append(sql);

        if (hasOffset) {
            // Both bounds apply to the same row_number column, so one level of nesting is enough
            // here.
            pagingSelect.append(") where rownum_ <= ? and rownum_ > ?");
        } else {
            pagingSelect.append(") where rownum_ <= ?");
        }
        if (isForUpdate) {
            pagingSelect.append(" for update");
        }

        return pagingSelect.toString();
    }
}
