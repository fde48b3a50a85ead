/*
 * Checks user-written SQL for custom reports and rewrites it so that every table it reads is
 * limited to the current organization's ID range. processQuery parses the text into a SwisSQL
 * SelectQueryStatement, and processSelectQueryStatement then walks it recursively. Union branches,
 * derived tables in FROM and subqueries inside expressions all pass through the same
 * nesting-depth, allowed-table and allowed-function checks. Each segmentable table gets a pair of
 * range predicates against placeholder tokens. The rewritten statement is rendered to text, and
 * scopeQuery swaps in the real bounds from getCriteriaScope. Failures are exceptions whose message
 * is one of the ERR_ keys, which callers look up in ERROR_MAP to get a user-facing message.
 */
package com.adventnet.passtrix.reports.queryreports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.reports.QueryReportUtils;
import com.adventnet.passtrix.utils.StandAloneUtils;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.parser.ALLSQL;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.select.CaseStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.GroupByStatement;
import com.adventnet.swissqlapi.sql.statement.select.HavingStatement;
import com.adventnet.swissqlapi.sql.statement.select.HierarchicalQueryClause;
import com.adventnet.swissqlapi.sql.statement.select.OrderByStatement;
import com.adventnet.swissqlapi.sql.statement.select.OrderItem;
import com.adventnet.swissqlapi.sql.statement.select.PivotClause;
import com.adventnet.swissqlapi.sql.statement.select.QueryPartitionClause;
import com.adventnet.swissqlapi.sql.statement.select.RownumClause;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhenStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.adventnet.swissqlapi.sql.statement.select.WindowingClause;
import com.adventnet.swissqlapi.sql.statement.select.WithStatement;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Holds no instance fields, so the single shared instance carries no per-query state; the alias
 * table, the collected function names and the built expressions are all locals of each call.
 */
public class QueryParser {
    protected static final Logger LOGGER = Logger.getLogger(QueryParser.class.getName());

    /**
     * Eagerly created singleton, reached through getInstance because the constructor is private.
     */
    private static final QueryParser QUERY_PARSER_INSTANCE = new QueryParser();

    /**
     * Error codes travel as exception messages. Each catch block below rethrows an exception
     * unchanged only when its message is one of these keys; any other failure is logged and
     * replaced by PARSE_ERROR, or by a generic message when parsing.
     */
    public static final String ERR_RESTRICTED_TABLE = "RESTRICTED_TABLE";
    public static final String ERR_QUERY_TIMEOUT = "QUERY_TIMEOUT";
    public static final String ERR_NON_SELECT_QUERY = "NON_SELECT_QUERY";
    public static final String ERR_PARSE_ERROR = "PARSE_ERROR";
    public static final String ERR_UNKNOWN_TABLE = "UNKNOWN_TABLE";
    public static final String ERR_DISALLOWED_FUNCTION = "DISALLOWED_FUNCTION";
    public static final String ERR_NESTING_TOO_DEEP = "NESTING_DEPTH_EXCEEDED";

    /**
     * Maps each error code to the text shown to the user. Catch blocks also use its key set to
     * tell known errors apart from unexpected ones. It is wrapped as unmodifiable, so it cannot be
     * changed after the static block runs.
     */
    public static final Map<String, String> ERROR_MAP;
    static {
        Map<String, String> map = new HashMap<>();
        map.put(ERR_RESTRICTED_TABLE,
                "You are not allowed to access restricted tables in this report.");
        map.put(ERR_QUERY_TIMEOUT,
                "Query execution timed out.");
        map.put(ERR_NON_SELECT_QUERY,
                "Only SELECT queries are allowed in custom reports.");
        map.put(ERR_PARSE_ERROR,
                "The query is invalid or contains a syntax error.");
        map.put(ERR_UNKNOWN_TABLE,
                "Table not found in the database.");
        map.put(ERR_DISALLOWED_FUNCTION,
                "The query contains functions that are not permitted in custom reports.");
        map.put(ERR_NESTING_TOO_DEEP,
                "The query exceeds the maximum allowed subquery nesting depth.");
        ERROR_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * The top statement runs at depth 0 and every nested level adds one. The check is depth > 10,
     * so depths 0 through 10 pass and the query may hold eleven levels in all.
     */
    private static final int MAX_SUBQUERY_DEPTH = 10;

    /**
     * Tokens written into the injected range predicates in place of real IDs. scopeQuery replaces
     * every occurrence with the organization's start and end IDs; createNewWhereExpression writes
     * them into the range predicates.
     */
    private static final String SCOPE_START_PLACEHOLDER = "__pmp_rpt_org_lo__";
    private static final String SCOPE_END_PLACEHOLDER = "__pmp_rpt_org_hi__";

    /**
     * Whitelist of function names, all lowercase. validateFunctions lowercases every collected
     * name before looking it up, so COUNT and count are treated the same. A single name missing
     * from this set rejects the whole query.
     */
    private static final Set<String> ALLOWED_FUNCTIONS = new HashSet<>(Arrays.asList(
            "count", "sum", "avg", "min", "max",
            "coalesce", "nullif", "isnull",
            "upper", "lower", "trim", "ltrim", "rtrim",
            "length", "substring", "replace", "concat",
            "group_concat",
            "now", "to_char", "to_date", "to_timestamp",
            "extract", "date_add", "curdate",
            "getdate", "dateadd", "datediff", "datediff_big", "sysutcdatetime",
            "format",
            "cast", "convert",
            "array_agg", "array_length", "array_to_string",
            "row_number", "over",
            "json_text", "json_integer",
            "varchar", "nvarchar",
            "duration",
            "string_agg",
            "json_value",
            "jsonb_extract_path_text",
            "stuff"
    ));

    private QueryParser() {
    }

    public static QueryParser getInstance() {
        return QUERY_PARSER_INSTANCE;
    }

    /**
     * Parses raw SQL with the SwisSQL ALLSQL parser and returns the statement only if it is a
     * SELECT. Each call builds a new parser over a StringReader, so calls share no parser state.
     */
    public SelectQueryStatement getSelectQueryStatementForSQL(String query) throws Exception {
        SelectQueryStatement sqt = null;
        try {
            ALLSQL parser = new ALLSQL(new StringReader(query));
            SwisSQLStatement swisSqlStatement = (SwisSQLStatement) parser.CompilationUnit();
            LOGGER.log(Level.FINEST, "swiss sql object -{0}", new Object[]{query});
            // Statements such as UPDATE or DELETE parse into other SwisSQLStatement types and are
            // rejected here.
            if (!(swisSqlStatement instanceof SelectQueryStatement)) {
                throw new Exception(ERR_NON_SELECT_QUERY);
            }
            sqt = (SelectQueryStatement) swisSqlStatement;
        } catch (Exception ex) {
            // The NON_SELECT_QUERY exception thrown above is caught by this same block and passes
            // through unchanged because its message is a key. A parser failure is instead logged
            // and replaced by a generic message that is not a key, which processQuery then turns
            // into PARSE_ERROR.
            if (ERROR_MAP.containsKey(ex.getMessage())) {
                throw ex;
            } else {
                LOGGER.log(Level.SEVERE, "Error While Creating Swis SQL Statement", ex);
                throw new Exception("Error occurred while parsing the query");
            }
        }
        return sqt;
    }

    /**
     * Entry point of the recursion; the outermost statement starts at depth 0.
     */
    private SelectQueryStatement processSelectQueryStatement(SelectQueryStatement stmnt) throws Exception {
        return processSelectQueryStatement(stmnt, 0);
    }

    /**
     * Mutates stmnt in place and returns that same object. Recursive calls for nested statements
     * still have their results assigned back, so the tree holds the processed objects.
     */
    private SelectQueryStatement processSelectQueryStatement(SelectQueryStatement stmnt, int depth) throws Exception {
        // Maps each alias, or the table name itself when there is no alias, to the real table
        // name. The keys become the column qualifiers in the injected predicates, and the values
        // drive the allowed-table check. A repeated alias, or the same table listed twice without
        // an alias, leaves only one entry.
        Hashtable tableHash = new Hashtable();
        try {
            // Checked first, so a statement that is too deep is rejected before any of its parts
            // are looked at.
            if (depth > MAX_SUBQUERY_DEPTH) {
                throw new Exception(ERR_NESTING_TOO_DEEP);
            }

            //processing union part
            SetOperatorClause setOperatorClause = stmnt.getSetOperatorClause();
            // The right-hand side of a UNION or other set operator is processed as its own
            // statement, one level deeper, so it gets its own table checks and scope predicates.
            if (setOperatorClause != null && setOperatorClause.getSelectQueryStatement() != null) {
                SelectQueryStatement sub = processSelectQueryStatement(setOperatorClause.getSelectQueryStatement(), depth + 1);
                LOGGER.log(Level.FINEST, "union query:{0}", new Object[]{sub});
                setOperatorClause.setSelectQueryStatement(sub);
            }

            FromClause fromClause = stmnt.getFromClause();
            // fromClause is dereferenced without a null test. If getFromClause returns null, the
            // exception is caught below and reported as PARSE_ERROR.
            Vector fromItemList = fromClause.getFromItemList();
            Enumeration fromItemEnum = fromItemList.elements();
            //Fetch the details of the tables involved in from caluse to populate the tablehash
            while (fromItemEnum.hasMoreElements()) {
                Object enumObj = fromItemEnum.nextElement();
                if (enumObj instanceof FromTable) {
                    FromTable fromTable = (FromTable) enumObj;
                    String tablename = fromTable.getTableName().toString();
                    // Table text that begins with SELECT or an opening parenthesis is treated as a
                    // derived table and parsed again as SQL. The flags make the match
                    // case-insensitive and let the dot span newlines.
                    if (tablename.matches("(?is)^\\s*(select|\\().*")) {
                        SelectQueryStatement sqt;
                        String sqlToParse = tablename.trim();
                        // Strips the outer parentheses only when the first "(" is closed by the
                        // last character. For "(select a from t)" the matching ")" is the last
                        // index, so the inner "select a from t" is parsed. For "(select 1) union
                        // (select 2)" the first group closes at index 9, so the text is parsed
                        // whole.
                        if (sqlToParse.startsWith("(")) {
                            int parenDepth = 0;
                            int closeIdx = -1;
                            for (int ci = 0; ci < sqlToParse.length(); ci++) {
                                char currentChar = sqlToParse.charAt(ci);
                                if (currentChar == '(') {
                                    parenDepth++;
                                } else if (currentChar == ')') {
                                    parenDepth--;
                                    if (parenDepth == 0) {
                                        closeIdx = ci;
                                        break;
                                    }
                                }
                            }
                            if (closeIdx == sqlToParse.length() - 1) {
                                sqlToParse = sqlToParse.substring(1, sqlToParse.length() - 1).trim();
                            }
                        }
                        // The parsed subquery is processed one level deeper and then stored as the
                        // table name. This way the rendered SQL carries the subquery's own checks
                        // and injected predicates instead of the original text.
                        sqt = getSelectQueryStatementForSQL(sqlToParse);
                        SelectQueryStatement sub = processSelectQueryStatement(sqt, depth + 1);
                        LOGGER.log(Level.FINEST, "sub query {0}", sub);
                        fromTable.setTableName(sub);
                    } else {
                        String aliasName = fromTable.getAliasName();
                        // For a LEFT JOIN whose table is already a parsed statement object, that
                        // statement is processed recursively. Otherwise the joined table is
                        // registered exactly as in the plain branch below.
                        if ("LEFT JOIN".equals(fromTable.getJoinClause())) {
                            if (fromTable.getTableName() instanceof SelectQueryStatement) {
                                SelectQueryStatement sub = processSelectQueryStatement((SelectQueryStatement) fromTable.getTableName(), depth + 1);
                                LOGGER.log(Level.FINEST, "sub query {0}", sub);
                                fromTable.setTableName(sub);
                            } else if (aliasName == null) {
                                tableHash.put(tablename, tablename);
                            } else {
                                tableHash.put(aliasName, tablename);
                            }
                        } else {
                            if (aliasName == null) {
                                tableHash.put(tablename, tablename);
                            } else {
                                //add the entry to the table hash
                                tableHash.put(aliasName, tablename);
                            }

                        }
                    }
                }
            }

            //check all tables are allowed
            List<String> tableList = (List) tableHash.values().stream().map(val -> ((String) val).toLowerCase()).collect(Collectors.toList());
            // Table names are compared in lowercase against the keys of the allowed-tables map. If
            // tableList is empty, because FROM holds only derived tables, containsAll is true and
            // this level passes; those derived tables were already checked by their own recursive
            // calls.
            boolean check = QueryReportUtils.getAllowedTablesList().keySet().containsAll(tableList);
            if (!check) {
                throw new Exception(ERR_RESTRICTED_TABLE);
            }

            // Validate all functions anywhere in the statement (SELECT, WHERE, HAVING,
            // CASE/WHEN, function arguments, function OVER(...) clauses, subqueries)
            validateFunctions(stmnt);

            // Process embedded subqueries inside expressions (CASE/WHEN subqueries, OVER clause args, etc.)
            processEmbeddedSubqueries(stmnt, depth + 1);
            WhereExpression whereExp = stmnt.getWhereExpression();
            // Built as "( ... )" holding two range items for each segmentable table, joined by
            // "and".
            WhereExpression addExp = new WhereExpression();
            addExp.addOpenBrace("(");
            Enumeration tableKeysEnum = tableHash.keys();
            // Makes sure "and" is placed only between the predicate groups of two tables and never
            // before the first group.
            boolean firstSegmentable = true;
            while (tableKeysEnum.hasMoreElements()) {
                String alias = (String) tableKeysEnum.nextElement();
                String table = tableHash.get(alias).toString();
                if (isSegmentable(table)) {
                    LOGGER.fine("added conditon for Table: " + table + " : alias:" + alias + " : addExp: " + addExp);
                    if (!firstSegmentable) {
                        addExp.addOperator("and");
                    }
                    createNewWhereExpression(table, alias, addExp);
                    firstSegmentable = false;
                }
            }
            addExp.setCloseBrace(")");
            String addExpStr = addExp.toString();
            // If no table was segmentable, the expression holds only its braces and is compared
            // against "()". In that case the WHERE clause is left as the user wrote it.
            if (addExpStr != null && !"()".equals(addExpStr.trim())) {
                if (whereExp != null) {
                    // The user's condition is wrapped in its own parentheses before ANDing, so an
                    // OR inside it cannot get around the scope. For example, "a=1 or b=2" becomes
                    // "(a=1 or b=2) and (t.ID >= lo and t.ID <= hi)".
                    WhereExpression wrappedOriginal = new WhereExpression();
                    wrappedOriginal.addOpenBrace("(");
                    wrappedOriginal.addWhereExpression(whereExp);
                    wrappedOriginal.setCloseBrace(")");
                    LOGGER.fine(whereExp.toString());
                    WhereExpression mainExp = new WhereExpression();
                    mainExp.addWhereExpression(wrappedOriginal);
                    mainExp.addOperator("and");
                    mainExp.addWhereExpression(addExp);
                    stmnt.setWhereExpression(mainExp);
                } else {
                    stmnt.setWhereExpression(addExp);
                }
            }
            LOGGER.fine("----------START-------------------");
            LOGGER.log(Level.FINE, "segmented SQL Query:-{0}", new Object[]{stmnt});
            LOGGER.fine("------------END-----------------");
        } catch (Exception ex) {
            // Known error codes from nested calls pass through. Any other failure, such as a null
            // part of the tree, is logged and reported as PARSE_ERROR.
            if (ERROR_MAP.containsKey(ex.getMessage())) {
                throw ex;
            }
            LOGGER.log(Level.SEVERE, "Problem in modifying select statement", ex);
            throw new Exception(ERR_PARSE_ERROR);
        }
        return stmnt;
    }

    /**
     * @param query
     * @return sql sting after segmentation
     * @throws java.lang.Exception
     */
    public String processQuery(SelectQueryStatement sqt, String query) throws Exception {
        try {
            if (sqt == null) {
                sqt = getSelectQueryStatementForSQL(query);
            }
            sqt = processSelectQueryStatement(sqt);
            return scopeQuery(sqt.toString());
        } catch (Exception ex) {
            // Works the same as the containsKey test used elsewhere, because no value in ERROR_MAP
            // is null.
            if (ERROR_MAP.get(ex.getMessage()) != null) {
                throw ex;
            }
            LOGGER.log(Level.SEVERE, "Error occurred while parsing the query : {0}", sqt);
            throw new Exception(ERR_PARSE_ERROR);
        }
    }

    /**
     * Adds the lowercase name of every function call found in an expression vector to found. It
     * recurses into the function's arguments, its OVER parts, CASE branches, wrapped columns and
     * nested statements. Items of any other type, such as plain columns or literals, add nothing.
     */
    private void collectFromExpressionVector(Vector exprVec, Set<String> found) {
        if (exprVec == null) return;
        for (Object item : exprVec) {
            if (item instanceof FunctionCalls functionCall) {
                String name = functionCall.getFunctionNameAsAString();
                if (name != null && !name.isEmpty()) {
                    found.add(name.toLowerCase());
                }
                collectFromExpressionVector(functionCall.getFunctionArguments(), found);
                collectFromOverClause(functionCall, found);
            } else if (item instanceof CaseStatement) {
                collectFromCaseStatement((CaseStatement) item, found);
            } else if (item instanceof SelectColumn) {
                collectFromExpressionVector(((SelectColumn) item).getColumnExpression(), found);
            } else if (item instanceof WhereColumn) {
                collectFromExpressionVector(((WhereColumn) item).getColumnExpression(), found);
            } else if (item instanceof SelectQueryStatement) {
                collectFromStatement((SelectQueryStatement) item, found);
            }
        }
    }

    /**
     * Walks the PARTITION BY columns, the ORDER BY specifiers and the window frame of a function,
     * so that functions used inside OVER(...) are also checked against the whitelist.
     */
    private void collectFromOverClause(FunctionCalls functionCall, Set<String> found) {
        QueryPartitionClause qpc = functionCall.getPartitionByClause();
        if (qpc != null) {
            for (Object col : qpc.getSelectColumnList()) {
                if (col instanceof SelectColumn) {
                    collectFromExpressionVector(((SelectColumn) col).getColumnExpression(), found);
                }
            }
        }
        OrderByStatement overOrderBy = functionCall.getOrderBy();
        if (overOrderBy != null) {
            for (Object item : overOrderBy.getOrderItemList()) {
                if (item instanceof OrderItem) {
                    SelectColumn selectCol = ((OrderItem) item).getOrderSpecifier();
                    if (selectCol != null) {
                        collectFromExpressionVector(selectCol.getColumnExpression(), found);
                    }
                }
            }
        }
        WindowingClause windowClause = functionCall.getWindowingClause();
        collectFromWindowingClause(windowClause, found);
    }

    /**
     * Recurses through the first and second windows of a frame until it reaches a null child,
     * collecting functions from each window expression.
     */
    private void collectFromWindowingClause(WindowingClause windowClause, Set<String> found) {
        if (windowClause == null) return;
        SelectColumn windowExpr = windowClause.getWindowExpr();
        if (windowExpr != null) {
            collectFromExpressionVector(windowExpr.getColumnExpression(), found);
        }
        collectFromWindowingClause(windowClause.getFirstWindow(), found);
        collectFromWindowingClause(windowClause.getSecondWindow(), found);
    }

    /**
     * Covers the CASE condition, every WHEN condition and THEN value, the ELSE value and any
     * subquery attached to the CASE.
     */
    private void collectFromCaseStatement(CaseStatement caseStmt, Set<String> found) {
        if (caseStmt == null) return;
        collectFromWhereExpression(caseStmt.getCaseCondition(), found);
        for (Object w : caseStmt.getWhenClauseList()) {
            if (w instanceof WhenStatement) {
                WhenStatement whenStmt = (WhenStatement) w;
                collectFromWhereExpression(whenStmt.getWhenCondition(), found);
                if (whenStmt.getThenStatement() != null) {
                    collectFromExpressionVector(whenStmt.getThenStatement().getColumnExpression(), found);
                }
            }
        }
        if (caseStmt.getElseStatement() != null) {
            collectFromExpressionVector(caseStmt.getElseStatement().getColumnExpression(), found);
        }
        if (caseStmt.getSubQuery() != null) {
            collectFromStatement(caseStmt.getSubQuery(), found);
        }
    }

    /**
     * A WHERE expression can hold plain items and nested expressions in any mix, so both kinds are
     * followed recursively.
     */
    private void collectFromWhereExpression(WhereExpression whereExpr, Set<String> found) {
        if (whereExpr == null) return;
        for (Object item : whereExpr.getWhereItems()) {
            if (item instanceof WhereItem) {
                collectFromWhereItem((WhereItem) item, found);
            } else if (item instanceof WhereExpression) {
                collectFromWhereExpression((WhereExpression) item, found);
            }
        }
    }

    private void collectFromWhereItem(WhereItem whereItem, Set<String> found) {
        if (whereItem.getLeftWhereExp() != null) {
            collectFromExpressionVector(whereItem.getLeftWhereExp().getColumnExpression(), found);
        }
        if (whereItem.getRightWhereExp() != null) {
            collectFromExpressionVector(whereItem.getRightWhereExp().getColumnExpression(), found);
        }
        if (whereItem.getRightWhereSubQuery() != null) {
            collectFromStatement(whereItem.getRightWhereSubQuery(), found);
        }
        if (whereItem.getRightWhereSubQueryExp() != null) {
            collectFromExpressionVector(whereItem.getRightWhereSubQueryExp().getColumnExpression(), found);
        }
        if (whereItem.getWhereExpForLNNVL() != null) {
            // Records "lnnvl" as a function name. That name is not in ALLOWED_FUNCTIONS, so any
            // item carrying an LNNVL expression makes validateFunctions reject the query.
            found.add("lnnvl");
            collectFromWhereExpression(whereItem.getWhereExpForLNNVL(), found);
        }
        if (whereItem.getCaseStatementForLNNVLFunc() != null) {
            collectFromCaseStatement(whereItem.getCaseStatementForLNNVLFunc(), found);
        }
    }

    /**
     * Also used for QUALIFY, which the library models as a HavingStatement.
     */
    private void collectFromHavingStatement(HavingStatement having, Set<String> found) {
        if (having == null) return;
        for (Object item : having.getHavingItems()) {
            if (item instanceof WhereItem) {
                collectFromWhereItem((WhereItem) item, found);
            } else if (item instanceof WhereExpression) {
                collectFromWhereExpression((WhereExpression) item, found);
            }
        }
    }

    /**
     * Checks the PIVOT aggregate's name, arguments and OVER parts, the IN list, and any subquery.
     */
    private void collectFromPivotClause(PivotClause pivot, Set<String> found) {
        if (pivot == null) return;
        FunctionCalls aggFn = pivot.getAggregateFunction();
        if (aggFn != null) {
            String name = aggFn.getFunctionNameAsAString();
            if (name != null && !name.isEmpty()) {
                found.add(name.toLowerCase());
            }
            collectFromExpressionVector(aggFn.getFunctionArguments(), found);
            collectFromOverClause(aggFn, found);
        }
        if (pivot.getInClause() != null) {
            collectFromWhereItem(pivot.getInClause(), found);
        }
        SelectQueryStatement pivotSub = null;
        try {
            // getSubQuery is looked up by reflection. If PivotClause has no such method or the
            // call fails, the exception is swallowed and the pivot is treated as having no
            // subquery.
            pivotSub = (SelectQueryStatement) PivotClause.class.getMethod("getSubQuery").invoke(pivot);
        } catch (Exception ignored) {
        }
        if (pivotSub != null) {
            collectFromStatement(pivotSub, found);
        }
    }

    /**
     * Walks every clause of one statement: select and DISTINCT lists, FROM tables with their
     * joins, cross joins and pivots, WHERE, HAVING, QUALIFY, GROUP BY, ORDER BY, set-operator
     * branches, CONNECT BY, the statement subquery and ROWNUM. It does not visit the WITH clause;
     * common table expression bodies are checked only when processEmbeddedSubqueries passes them
     * through processSelectQueryStatement.
     */
    private void collectFromStatement(SelectQueryStatement sqt, Set<String> found) {
        if (sqt == null) return;
        SelectStatement selectStatement = sqt.getSelectStatement();
        if (selectStatement != null) {
            for (Object col : selectStatement.getSelectItemList()) {
                if (col instanceof SelectColumn) {
                    collectFromExpressionVector(((SelectColumn) col).getColumnExpression(), found);
                }
            }
            Vector distinctList = selectStatement.getDistinctList();
            if (distinctList != null) {
                for (Object col : distinctList) {
                    if (col instanceof SelectColumn) {
                        collectFromExpressionVector(((SelectColumn) col).getColumnExpression(), found);
                    }
                }
            }
        }
        FromClause fromClause = sqt.getFromClause();
        if (fromClause != null) {
            for (Object fromObj : fromClause.getFromItemList()) {
                if (fromObj instanceof FromTable) {
                    FromTable fromTable = (FromTable) fromObj;
                    Object tableName = fromTable.getTableName();
                    if (tableName instanceof SelectQueryStatement) {
                        collectFromStatement((SelectQueryStatement) tableName, found);
                    }
                    Vector joinExpr = fromTable.getJoinExpression();
                    if (joinExpr != null) {
                        for (Object joinItem : joinExpr) {
                            if (joinItem instanceof WhereItem) {
                                collectFromWhereItem((WhereItem) joinItem, found);
                            } else if (joinItem instanceof WhereExpression) {
                                collectFromWhereExpression((WhereExpression) joinItem, found);
                            }
                        }
                    }
                    collectFromWhereExpression(fromTable.getCrossJoinExpression(), found);
                    if (fromTable.getCrossJoinSelectQuery() != null) {
                        collectFromStatement(fromTable.getCrossJoinSelectQuery(), found);
                    }
                    collectFromPivotClause(fromTable.getPivotClause(), found);
                }
            }
        }
        collectFromWhereExpression(sqt.getWhereExpression(), found);
        collectFromHavingStatement(sqt.getHavingStatement(), found);
        collectFromHavingStatement(sqt.getQualifyStatement(), found);
        GroupByStatement groupBy = sqt.getGroupByStatement();
        if (groupBy != null) {
            for (Object col : groupBy.getGroupByItemList()) {
                if (col instanceof SelectColumn) {
                    collectFromExpressionVector(((SelectColumn) col).getColumnExpression(), found);
                }
            }
        }
        OrderByStatement orderBy = sqt.getOrderByStatement();
        if (orderBy != null) {
            for (Object item : orderBy.getOrderItemList()) {
                if (item instanceof OrderItem) {
                    SelectColumn selectCol = ((OrderItem) item).getOrderSpecifier();
                    if (selectCol != null) {
                        collectFromExpressionVector(selectCol.getColumnExpression(), found);
                    }
                }
            }
        }
        SetOperatorClause soc = sqt.getSetOperatorClause();
        if (soc != null) {
            collectFromStatement(soc.getSelectQueryStatement(), found);
        }
        HierarchicalQueryClause hqc = sqt.getHierarchicalQueryClause();
        if (hqc != null) {
            collectFromWhereExpression(hqc.getStartWithCondition(), found);
            collectFromWhereExpression(hqc.getConnectByCondition(), found);
        }
        if (sqt.getSubQuery() != null) {
            collectFromStatement(sqt.getSubQuery(), found);
        }
        RownumClause rnc = sqt.getRownumClause();
        if (rnc != null) {
            Object rnVal = rnc.getRownumValue();
            if (rnVal instanceof SelectQueryStatement) {
                collectFromStatement((SelectQueryStatement) rnVal, found);
            } else if (rnVal instanceof SelectColumn) {
                collectFromExpressionVector(((SelectColumn) rnVal).getColumnExpression(), found);
            }
        }
    }

    /**
     * Gathers every function name used in the statement tree and throws DISALLOWED_FUNCTION at the
     * first one missing from the whitelist. Because a HashSet has no fixed order, which name gets
     * logged is arbitrary when several are disallowed. A query with no functions passes.
     */
    private void validateFunctions(SelectQueryStatement sqt) throws Exception {
        Set<String> used = new HashSet<>();
        collectFromStatement(sqt, used);
        for (String fn : used) {
            if (!ALLOWED_FUNCTIONS.contains(fn)) {
                LOGGER.log(Level.WARNING, "Disallowed function in custom report query: {0}", fn);
                throw new Exception(ERR_DISALLOWED_FUNCTION);
            }
        }
    }

    /**
     * Follows the same paths as collectFromStatement and also covers the WITH clause. It calls
     * processSelectQueryStatement on each nested statement it finds, so that statement is
     * depth-checked, table-checked, function-checked and scoped. Return values are ignored because
     * processing mutates each statement in place.
     */
    private void processEmbeddedSubqueries(SelectQueryStatement stmnt, int depth) throws Exception {
        if (stmnt == null) return;

        // WITH clause (common table expressions)
        WithStatement withStmt = stmnt.getWithStatement();
        if (withStmt != null) {
            Vector cteList = withStmt.getCommonTableExpressionList();
            if (cteList != null) {
                for (Object cte : cteList) {
                    if (cte instanceof SelectQueryStatement) {
                        // Each common table expression body is processed at the same depth as
                        // other nested statements of this level.
                        processSelectQueryStatement((SelectQueryStatement) cte, depth);
                    }
                }
            }
            if (withStmt.getWithSQS() != null) {
                processSelectQueryStatement(withStmt.getWithSQS(), depth);
            }
        }

        // SelectStatement columns
        SelectStatement sel = stmnt.getSelectStatement();
        if (sel != null) {
            for (Object col : sel.getSelectItemList()) {
                if (col instanceof SelectColumn) {
                    processSubqueriesInExprVec(((SelectColumn) col).getColumnExpression(), depth);
                }
            }
            Vector distinctList = sel.getDistinctList();
            if (distinctList != null) {
                for (Object col : distinctList) {
                    if (col instanceof SelectColumn) {
                        processSubqueriesInExprVec(((SelectColumn) col).getColumnExpression(), depth);
                    }
                }
            }
        }

        // WhereExpression
        processSubqueriesInWhereExpression(stmnt.getWhereExpression(), depth);

        // HavingStatement
        HavingStatement having = stmnt.getHavingStatement();
        if (having != null) {
            for (Object item : having.getHavingItems()) {
                if (item instanceof WhereItem) {
                    processSubqueriesInWhereItem((WhereItem) item, depth);
                } else if (item instanceof WhereExpression) {
                    processSubqueriesInWhereExpression((WhereExpression) item, depth);
                }
            }
        }

        // GroupByStatement
        GroupByStatement groupBy = stmnt.getGroupByStatement();
        if (groupBy != null) {
            for (Object col : groupBy.getGroupByItemList()) {
                if (col instanceof SelectColumn) {
                    processSubqueriesInExprVec(((SelectColumn) col).getColumnExpression(), depth);
                }
            }
        }

        // OrderByStatement
        OrderByStatement orderBy = stmnt.getOrderByStatement();
        if (orderBy != null) {
            for (Object item : orderBy.getOrderItemList()) {
                if (item instanceof OrderItem) {
                    SelectColumn selectCol = ((OrderItem) item).getOrderSpecifier();
                    if (selectCol != null) {
                        processSubqueriesInExprVec(selectCol.getColumnExpression(), depth);
                    }
                }
            }
        }

        // FromClause
        FromClause fromClause = stmnt.getFromClause();
        if (fromClause != null) {
            for (Object fromObj : fromClause.getFromItemList()) {
                if (fromObj instanceof FromTable) {
                    FromTable fromTable = (FromTable) fromObj;
                    Object tblName = fromTable.getTableName();
                    if (tblName instanceof SelectQueryStatement) {
                        // Derived tables are reached here too. Those created from text at the top
                        // of processSelectQueryStatement were already replaced with their
                        // processed statement objects by this point.
                        processSelectQueryStatement((SelectQueryStatement) tblName, depth);
                    }
                    Vector joinExpr = fromTable.getJoinExpression();
                    if (joinExpr != null) {
                        for (Object joinItem : joinExpr) {
                            if (joinItem instanceof WhereItem) {
                                processSubqueriesInWhereItem((WhereItem) joinItem, depth);
                            } else if (joinItem instanceof WhereExpression) {
                                processSubqueriesInWhereExpression((WhereExpression) joinItem, depth);
                            }
                        }
                    }
                    processSubqueriesInWhereExpression(fromTable.getCrossJoinExpression(), depth);
                    if (fromTable.getCrossJoinSelectQuery() != null) {
                        processSelectQueryStatement(fromTable.getCrossJoinSelectQuery(), depth);
                    }
                    processSubqueriesInPivotClause(fromTable.getPivotClause(), depth);
                }
            }
        }

        // HierarchicalQueryClause
        HierarchicalQueryClause hqc = stmnt.getHierarchicalQueryClause();
        if (hqc != null) {
            processSubqueriesInWhereExpression(hqc.getStartWithCondition(), depth);
            processSubqueriesInWhereExpression(hqc.getConnectByCondition(), depth);
        }

        // QUALIFY
        HavingStatement qualify = stmnt.getQualifyStatement();
        if (qualify != null) {
            for (Object item : qualify.getHavingItems()) {
                if (item instanceof WhereItem) {
                    processSubqueriesInWhereItem((WhereItem) item, depth);
                } else if (item instanceof WhereExpression) {
                    processSubqueriesInWhereExpression((WhereExpression) item, depth);
                }
            }
        }

        // Statement-level subquery
        if (stmnt.getSubQuery() != null) {
            processSelectQueryStatement(stmnt.getSubQuery(), depth);
        }

        // ROWNUM with subquery value
        RownumClause rnc = stmnt.getRownumClause();
        if (rnc != null) {
            Object rnVal = rnc.getRownumValue();
            if (rnVal instanceof SelectQueryStatement) {
                processSelectQueryStatement((SelectQueryStatement) rnVal, depth);
            } else if (rnVal instanceof SelectColumn) {
                processSubqueriesInExprVec(((SelectColumn) rnVal).getColumnExpression(), depth);
            }
        }
    }

    /**
     * Processes a subquery on the right of a comparison (for example IN (SELECT ...)), then
     * searches both sides, the subquery expression and any LNNVL parts for deeper statements.
     */
    private void processSubqueriesInWhereItem(WhereItem whereItem, int depth) throws Exception {
        if (whereItem.getRightWhereSubQuery() != null) {
            processSelectQueryStatement(whereItem.getRightWhereSubQuery(), depth);
        }
        if (whereItem.getLeftWhereExp() != null) {
            processSubqueriesInExprVec(whereItem.getLeftWhereExp().getColumnExpression(), depth);
        }
        if (whereItem.getRightWhereExp() != null) {
            processSubqueriesInExprVec(whereItem.getRightWhereExp().getColumnExpression(), depth);
        }
        if (whereItem.getRightWhereSubQueryExp() != null) {
            processSubqueriesInExprVec(whereItem.getRightWhereSubQueryExp().getColumnExpression(), depth);
        }
        if (whereItem.getWhereExpForLNNVL() != null) {
            processSubqueriesInWhereExpression(whereItem.getWhereExpForLNNVL(), depth);
        }
        if (whereItem.getCaseStatementForLNNVLFunc() != null) {
            processSubqueriesInCaseStatement(whereItem.getCaseStatementForLNNVLFunc(), depth);
        }
    }

    private void processSubqueriesInPivotClause(PivotClause pivot, int depth) throws Exception {
        if (pivot == null) return;
        FunctionCalls aggFn = pivot.getAggregateFunction();
        if (aggFn != null) {
            processSubqueriesInExprVec(aggFn.getFunctionArguments(), depth);
            processSubqueriesInOverClause(aggFn, depth);
        }
        if (pivot.getInClause() != null) {
            processSubqueriesInWhereItem(pivot.getInClause(), depth);
        }
        SelectQueryStatement pivotSub = null;
        try {
            // Uses the same reflective lookup as collectFromPivotClause; if the method is absent
            // or fails, the pivot is treated as having no subquery.
            pivotSub = (SelectQueryStatement) PivotClause.class.getMethod("getSubQuery").invoke(pivot);
        } catch (Exception ignored) {
        }
        if (pivotSub != null) {
            processSelectQueryStatement(pivotSub, depth);
        }
    }

    /**
     * Nested WHERE expressions are followed recursively until only plain items remain.
     */
    private void processSubqueriesInWhereExpression(WhereExpression whereExpr, int depth) throws Exception {
        if (whereExpr == null) return;
        for (Object item : whereExpr.getWhereItems()) {
            if (item instanceof WhereItem) {
                processSubqueriesInWhereItem((WhereItem) item, depth);
            } else if (item instanceof WhereExpression) {
                processSubqueriesInWhereExpression((WhereExpression) item, depth);
            }
        }
    }

    /**
     * A SelectQueryStatement found directly in an expression, such as a scalar subquery in the
     * select list, is processed as a full statement. Other item types are searched for statements
     * nested inside them.
     */
    private void processSubqueriesInExprVec(Vector exprVec, int depth) throws Exception {
        if (exprVec == null) return;
        for (Object item : exprVec) {
            if (item instanceof SelectQueryStatement) {
                processSelectQueryStatement((SelectQueryStatement) item, depth);
            } else if (item instanceof FunctionCalls) {
                FunctionCalls functionCall = (FunctionCalls) item;
                // Recurse into function arguments (e.g. JSON_VALUE(col, (SELECT ...), type))
                processSubqueriesInExprVec(functionCall.getFunctionArguments(), depth);
                processSubqueriesInOverClause(functionCall, depth);
            } else if (item instanceof CaseStatement) {
                processSubqueriesInCaseStatement((CaseStatement) item, depth);
            } else if (item instanceof SelectColumn) {
                processSubqueriesInExprVec(((SelectColumn) item).getColumnExpression(), depth);
            } else if (item instanceof WhereColumn) {
                processSubqueriesInExprVec(((WhereColumn) item).getColumnExpression(), depth);
            }
        }
    }

    /**
     * Mirrors collectFromOverClause, but processes statements found in PARTITION BY, ORDER BY and
     * the frame instead of collecting function names.
     */
    private void processSubqueriesInOverClause(FunctionCalls functionCall, int depth) throws Exception {
        QueryPartitionClause qpc = functionCall.getPartitionByClause();
        if (qpc != null) {
            for (Object col : qpc.getSelectColumnList()) {
                if (col instanceof SelectColumn) {
                    processSubqueriesInExprVec(((SelectColumn) col).getColumnExpression(), depth);
                }
            }
        }
        OrderByStatement overOrderBy = functionCall.getOrderBy();
        if (overOrderBy != null) {
            for (Object item : overOrderBy.getOrderItemList()) {
                if (item instanceof OrderItem) {
                    SelectColumn selectCol = ((OrderItem) item).getOrderSpecifier();
                    if (selectCol != null) {
                        processSubqueriesInExprVec(selectCol.getColumnExpression(), depth);
                    }
                }
            }
        }
        WindowingClause windowClause = functionCall.getWindowingClause();
        processSubqueriesInWindowingClause(windowClause, depth);
    }

    private void processSubqueriesInWindowingClause(WindowingClause windowClause, int depth) throws Exception {
        if (windowClause == null) return;
        SelectColumn windowExpr = windowClause.getWindowExpr();
        if (windowExpr != null) {
            processSubqueriesInExprVec(windowExpr.getColumnExpression(), depth);
        }
        processSubqueriesInWindowingClause(windowClause.getFirstWindow(), depth);
        processSubqueriesInWindowingClause(windowClause.getSecondWindow(), depth);
    }

    /**
     * A subquery can sit in any part of a CASE, so every branch and the CASE's own subquery are
     * searched.
     */
    private void processSubqueriesInCaseStatement(CaseStatement caseStmt, int depth) throws Exception {
        if (caseStmt == null) return;
        processSubqueriesInWhereExpression(caseStmt.getCaseCondition(), depth);
        for (Object w : caseStmt.getWhenClauseList()) {
            if (w instanceof WhenStatement) {
                WhenStatement whenStmt = (WhenStatement) w;
                processSubqueriesInWhereExpression(whenStmt.getWhenCondition(), depth);
                if (whenStmt.getThenStatement() != null) {
                    processSubqueriesInExprVec(whenStmt.getThenStatement().getColumnExpression(), depth);
                }
            }
        }
        if (caseStmt.getElseStatement() != null) {
            processSubqueriesInExprVec(caseStmt.getElseStatement().getColumnExpression(), depth);
        }
        if (caseStmt.getSubQuery() != null) {
            processSelectQueryStatement(caseStmt.getSubQuery(), depth);
        }
    }

    /**
     * Appends "alias.col >= __pmp_rpt_org_lo__ and alias.col <= __pmp_rpt_org_hi__" to whereExpr.
     * For example, table T with alias a and key column X yields "a.X >= lo and a.X <= hi", with
     * the placeholders filled in later by scopeQuery.
     */
    private void createNewWhereExpression(String tableName, String aliasName, WhereExpression whereExpr) throws Exception {
        String columnName = getColumnName(tableName);
        if (columnName == null) {
            LOGGER.log(Level.WARNING, "Org-scope not injected for table {0}: no BIGINT primary key found. isSegmentable() needs to exclude this table.", tableName);
            whereExpr.removeOperator();
        } else {
            // A table counts as segregated only when the deployment is not cloud,
            // MSPUtil.isMSPEnabled is true and the table is a key in the segregated map. For such
            // a table, the column from that map replaces the primary-key column.
            boolean isSegregatedTable = !StandAloneUtils.IS_CLOUD && MSPUtil.isMSPEnabled && MSPUtil.getInstance().getSegregatedTableNameVsId().containsKey(tableName);
            if (isSegregatedTable) {
                columnName = MSPUtil.getInstance().getSegregatedTableNameVsId().get(tableName);
            }
            // In cloud mode every table that reaches this point gets the predicates on its BIGINT
            // primary key. Outside cloud mode only segregated tables do.
            if (isSegregatedTable || StandAloneUtils.IS_CLOUD) {
                whereExpr.addWhereItem(createNewWhereItem(aliasName, columnName, SCOPE_START_PLACEHOLDER, ">="));
                whereExpr.addOperator("and");
                whereExpr.addWhereItem(createNewWhereItem(aliasName, columnName, SCOPE_END_PLACEHOLDER, "<="));
            }
        }
    }

    /**
     * Returns true in cloud mode for any table with a BIGINT primary-key column. Outside cloud
     * mode it returns true only for segregated tables with such a column, and false for everything
     * else. An unknown table makes getColumnName throw UNKNOWN_TABLE, which propagates as that
     * error code.
     */
    private boolean isSegmentable(String tableName) throws Exception {
        if (StandAloneUtils.IS_CLOUD) {
            return getColumnName(tableName) != null;
        }
        if (MSPUtil.isMSPEnabled && MSPUtil.getInstance().getSegregatedTableNameVsId().containsKey(tableName)) {
            return getColumnName(tableName) != null;
        }
        return false;
    }

    /**
     * Resolves the table's defined name and returns the first primary-key column, in key order,
     * whose data type is BIGINT, or null if there is none. For a key (NAME VARCHAR, ID BIGINT) the
     * result is ID. A table with no definition throws UNKNOWN_TABLE.
     */
    public String getColumnName(String tableName) throws Exception {
        LOGGER.fine("gettting pk column for the table" + tableName + " : " + MetaDataUtil.getDefinedTableName(tableName));
        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(MetaDataUtil.getDefinedTableName(tableName));
        if (tableDefinition == null) {
            LOGGER.fine("Unable to to get the TableDefinition for " + tableName);
            throw new Exception(ERR_UNKNOWN_TABLE);
        }
        PrimaryKeyDefinition pkd = tableDefinition.getPrimaryKey();
        List columnList = pkd.getColumnList();
        Iterator cit = columnList.iterator();
        while (cit.hasNext()) {
            String columnName = (String) cit.next();
            final ColumnDefinition columnDefinition = tableDefinition.getColumnDefinitionByName(columnName);
            if (columnDefinition.getDataType().equals("BIGINT")) {
                return columnName;
            }
        }
        return null;
    }

    /**
     * Builds one comparison item in the form "aliasName.colName operator colValue". The value goes
     * into the right-hand expression vector as given; here that is always a placeholder string.
     */
    private WhereItem createNewWhereItem(String aliasName, String colName, Object colValue, String operator) {
        WhereItem whereItem = new WhereItem();
        WhereColumn leftWhereExp = new WhereColumn();
        WhereColumn rightWhereExp = new WhereColumn();
        Vector columnExpressionForLeftWhereExp = new Vector();
        Vector columnExpressionForRightWhereExp = new Vector();
        TableColumn columnForLHS = new TableColumn();
        columnForLHS.setTableName(aliasName);
        columnForLHS.setColumnName(colName);
        columnExpressionForLeftWhereExp.add(columnForLHS);
        columnExpressionForRightWhereExp.add(colValue);
        leftWhereExp.setColumnExpression(columnExpressionForLeftWhereExp);
        rightWhereExp.setColumnExpression((Vector) columnExpressionForRightWhereExp.clone());
        whereItem.setLeftWhereExp(leftWhereExp);
        whereItem.setRightWhereExp(rightWhereExp);
        whereItem.setOperator(operator);
        return whereItem;
    }

    /**
     * Returns a map with sas_start_id and sas_end_id for the current context. In cloud mode the
     * database SQL generator fills the map. Otherwise the thread-local org ID is looked up in the
     * organization range map, whose array is read as [start, end]; that org must have an entry
     * there.
     */
    public static Map getCriteriaScope() throws Exception {
        Map scopeMap = new HashMap();
        if (StandAloneUtils.IS_CLOUD) {
            RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().fillUserDataRange(scopeMap);
        } else {
            Long orgId = MSPUtil.getOrgIdFromThreadLocal();
            HashMap<Long, Long[]> orgIdRangeMap = OrganizationUtil.getInstance().getOrganizationIdRange();
            Long[] idRange = orgIdRangeMap.get(orgId);
            scopeMap.put("sas_start_id", idRange[0]);
            scopeMap.put("sas_end_id", idRange[1]);
        }
        LOGGER.log(Level.FINEST, " Query Report sas_start_id : {0}", scopeMap.get("sas_start_id"));
        LOGGER.log(Level.FINEST, "Query Report sas_end_id : {0}", scopeMap.get("sas_end_id"));
        return scopeMap;
    }

    /**
     * Replaces every occurrence of both placeholders with the scope bounds. For example, with a
     * start of 1000 and an end of 1999, "a.X >= __pmp_rpt_org_lo__" becomes "a.X >= 1000". It must
     * run on the thread whose org context applies, and both map keys must be present or toString
     * fails on null.
     */
    public static String scopeQuery(String query) throws Exception {
        LOGGER.log(Level.FINEST, "Query Report sending scope query : {0}", query);
        Map scopeMap = getCriteriaScope();
        query = query.replace(SCOPE_START_PLACEHOLDER, scopeMap.get("sas_start_id").toString());
        query = query.replace(SCOPE_END_PLACEHOLDER, scopeMap.get("sas_end_id").toString());
        LOGGER.log(Level.FINEST, "Query Report After setting scope to the query : {0}", query);
        return query;
    }
}
