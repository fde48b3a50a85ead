/*
 * Stand-in for a SQL-translation library's parser: CompilationUnit parses one statement with
 * JSqlParser and builds the library's parse tree from it, a SelectQueryStatement for a SELECT and
 * a plain SwisSQLStatement for any other statement; bad syntax throws. The tree holds as objects
 * what gets walked (functions, CASE, subqueries, conditions, table columns) and keeps the rest of
 * each expression as SQL text between them. Text that could hold a call or a subquery, that is
 * syntax the tree does not model (PIVOT, CONNECT BY, QUALIFY, FILTER, ...), is refused.
 */
package com.adventnet.swissqlapi.sql.parser;

import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.select.CaseStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.GroupByStatement;
import com.adventnet.swissqlapi.sql.statement.select.HavingStatement;
import com.adventnet.swissqlapi.sql.statement.select.OrderByStatement;
import com.adventnet.swissqlapi.sql.statement.select.OrderItem;
import com.adventnet.swissqlapi.sql.statement.select.QueryPartitionClause;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhenStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.adventnet.swissqlapi.sql.statement.select.WithStatement;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.AnalyticExpression;
import net.sf.jsqlparser.expression.AnalyticType;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExtractExpression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.IntervalExpression;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsBooleanExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Distinct;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.GroupByElement;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.LateralSubSelect;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;

public class ALLSQL {

    /** Text kept as text must not hold a call or a parenthesized subquery: a word followed by "(". */
    private static final Pattern CALL = Pattern.compile("(?s).*\\w\\s*\\(.*");

    private final Reader reader;

    public ALLSQL(Reader reader) {
        this.reader = reader;
    }

    public SwisSQLStatement CompilationUnit() throws Exception {
        String sql = new BufferedReader(reader).lines().collect(Collectors.joining("\n"));
        Statement statement = CCJSqlParserUtil.parse(sql);
        // Any statement other than a SELECT comes back as a bare SwisSQLStatement that holds none
        // of its content. The library's own parser instead builds a typed statement for each kind,
        // such as an insert, update or delete statement.
        return statement instanceof Select ? query((Select) statement) : new SwisSQLStatement();
    }

    private SelectQueryStatement query(Select select) throws Exception {
        SelectQueryStatement first;
        SelectQueryStatement last;
        if (select instanceof PlainSelect) {
            first = last = plainSelect((PlainSelect) select);
        } else if (select instanceof SetOperationList) {
            SetOperationList list = (SetOperationList) select;
            first = last = query(list.getSelects().get(0));
            for (int i = 1; i < list.getSelects().size(); i++) {
                SelectQueryStatement next = query(list.getSelects().get(i));
                last.setSetOperatorClause(new SetOperatorClause(list.getOperations().get(i - 1).toString(), next));
                last = next;
            }
        } else if (isSubquery(select)) {
            first = last = new SelectQueryStatement(null, new FromClause(new Vector()), null, null, null,
                    query(((ParenthesedSelect) select).getSelect()));
        } else {
            throw unsupported(select);
        }
        if (select.getWithItemsList() != null) {
            Vector heads = new Vector();
            Vector bodies = new Vector();
            for (WithItem item : select.getWithItemsList()) {
                String text = item.toString();
                Select body = item.getSelect();
                heads.add(text.substring(0, text.lastIndexOf(body.toString())));
                bodies.add(query(isSubquery(body) ? ((ParenthesedSelect) body).getSelect() : body));
            }
            first.setWithStatement(new WithStatement(heads, bodies));
        }
        last.setOrderByStatement(orderBy(select.getOrderByElements()));
        last.setLimitClause(text(Arrays.asList(select.getLimit(), select.getOffset(), select.getFetch()).stream()
                .filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining())));
        return first;
    }

    private SelectQueryStatement plainSelect(PlainSelect select) throws Exception {
        // SELECT INTO, CONNECT BY, QUALIFY, named windows and TOP end the parse with an exception
        // here. The library's own grammar reads CONNECT BY and TOP into its parse tree instead of
        // refusing them.
        if (select.getIntoTables() != null || select.getOracleHierarchical() != null || select.getQualify() != null
                || select.getWindowDefinitions() != null || select.getTop() != null) {
            throw unsupported(select);
        }
        Vector items = new Vector();
        for (SelectItem<?> item : select.getSelectItems()) {
            items.add(column(item.getExpression(), item.getAlias()));
        }
        Distinct distinct = select.getDistinct();
        Vector distinctList = null;
        if (distinct != null && distinct.getOnSelectItems() != null) {
            distinctList = new Vector();
            for (SelectItem<?> item : distinct.getOnSelectItems()) {
                distinctList.add(column(item.getExpression(), null));
            }
        }
        Vector from = new Vector();
        if (select.getFromItem() != null) {
            from.add(fromTable(select.getFromItem(), null, null));
        }
        if (select.getJoins() != null) {
            for (Join join : select.getJoins()) {
                String text = join.toString();
                String joinClause = join.isSimple() ? "," : text.substring(0, text.indexOf(join.getRightItem().toString())).trim();
                from.add(fromTable(join.getRightItem(), joinClause, join));
            }
        }
        GroupByStatement groupBy = null;
        GroupByElement group = select.getGroupBy();
        if (group != null) {
            if (group.getGroupingSets() != null && !group.getGroupingSets().isEmpty()) {
                throw unsupported(select);
            }
            Vector groupItems = new Vector();
            for (Object expression : group.getGroupByExpressionList()) {
                groupItems.add(column((Expression) expression, null));
            }
            groupBy = new GroupByStatement(groupItems);
        }
        HavingStatement having = null;
        if (select.getHaving() != null) {
            having = new HavingStatement(new Vector(List.of(whereExpression(select.getHaving()))));
        }
        return new SelectQueryStatement(new SelectStatement(items, distinct != null, distinctList), new FromClause(from),
                select.getWhere() == null ? null : whereExpression(select.getWhere()), groupBy, having, null);
    }

    private FromTable fromTable(FromItem item, String joinClause, Join join) throws Exception {
        if (item.getPivot() != null || item.getUnPivot() != null) {
            throw unsupported(item);
        }
        Object tableName;
        Alias alias = item.getAlias();
        if (item instanceof Table) {
            tableName = ((Table) item).getFullyQualifiedName();
        } else if (isSubquery(item)) {
            tableName = "(" + ((ParenthesedSelect) item).getSelect() + ")";
        } else {
            // Table functions, LATERAL and the like stay as their text: no allowed table has such a name.
            tableName = item.toString();
            alias = null;
        }
        Vector on = null;
        String using = null;
        if (join != null) {
            for (Expression condition : join.getOnExpressions()) {
                on = on == null ? new Vector() : on;
                on.add(whereExpression(condition));
            }
            if (join.getUsingColumns() != null && !join.getUsingColumns().isEmpty()) {
                using = " USING (" + PlainSelect.getStringList(join.getUsingColumns()) + ")";
            }
        }
        return new FromTable(tableName, alias == null ? null : alias.getName(), alias == null ? null : alias.toString(),
                joinClause, on, using);
    }

    private WhereExpression whereExpression(Expression expression) throws Exception {
        Object condition = condition(expression);
        if (condition instanceof WhereExpression) {
            return (WhereExpression) condition;
        }
        WhereExpression whereExpression = new WhereExpression();
        whereExpression.addWhereItem((WhereItem) condition);
        return whereExpression;
    }

    /** A WhereExpression for AND / OR and braces, a WhereItem for anything else. */
    private Object condition(Expression expression) throws Exception {
        if (expression instanceof AndExpression || expression instanceof OrExpression) {
            BinaryExpression binary = (BinaryExpression) expression;
            WhereExpression whereExpression = new WhereExpression();
            addCondition(whereExpression, condition(binary.getLeftExpression()));
            whereExpression.addOperator(binary.getStringExpression());
            addCondition(whereExpression, condition(binary.getRightExpression()));
            return whereExpression;
        }
        Expression inner = expression instanceof Parenthesis ? ((Parenthesis) expression).getExpression()
                : expression instanceof ParenthesedExpressionList && ((List<?>) expression).size() == 1
                ? (Expression) ((List<?>) expression).get(0) : null;
        if (inner != null) {
            WhereExpression whereExpression = new WhereExpression();
            whereExpression.addOpenBrace("(");
            addCondition(whereExpression, condition(inner));
            whereExpression.setCloseBrace(")");
            return whereExpression;
        }
        WhereItem item = new WhereItem();
        Expression left = null;
        Expression right = null;
        if (expression instanceof ComparisonOperator && ((ComparisonOperator) expression).getOldOracleJoinSyntax() == 0) {
            ComparisonOperator comparison = (ComparisonOperator) expression;
            left = comparison.getLeftExpression();
            right = comparison.getRightExpression();
            item.setOperator(comparison.getStringExpression());
        } else if (expression instanceof InExpression && ((InExpression) expression).getOldOracleJoinSyntax() == 0) {
            InExpression in = (InExpression) expression;
            left = in.getLeftExpression();
            right = in.getRightExpression();
            item.setOperator(in.isNot() ? "NOT IN" : "IN");
        } else if (expression instanceof ExistsExpression) {
            right = ((ExistsExpression) expression).getRightExpression();
            item.setOperator(((ExistsExpression) expression).getStringExpression());
        } else {
            left = expression;
        }
        if (left != null) {
            item.setLeftWhereExp(whereColumn(left));
        }
        if (isSubquery(right)) {
            item.setRightWhereSubQuery(query(((ParenthesedSelect) right).getSelect()));
        } else if (right != null) {
            item.setRightWhereExp(whereColumn(right));
        }
        return item;
    }

    private static void addCondition(WhereExpression whereExpression, Object condition) {
        if (condition instanceof WhereItem) {
            whereExpression.addWhereItem((WhereItem) condition);
        } else {
            whereExpression.addWhereExpression((WhereExpression) condition);
        }
    }

    private WhereColumn whereColumn(Expression expression) throws Exception {
        WhereColumn column = new WhereColumn();
        column.setColumnExpression(tokens(expression));
        return column;
    }

    private SelectColumn column(Expression expression, Alias alias) throws Exception {
        return new SelectColumn(tokens(expression), alias == null ? null : alias.toString());
    }

    private Vector tokens(Expression expression) throws Exception {
        Vector tokens = new Vector();
        addTokens(expression, tokens);
        return tokens;
    }

    private void addTokens(Expression expression, Vector tokens) throws Exception {
        if (expression instanceof Function) {
            tokens.add(function((Function) expression));
        } else if (expression instanceof AnalyticExpression) {
            tokens.add(analytic((AnalyticExpression) expression));
        } else if (expression instanceof CastExpression) {
            CastExpression cast = (CastExpression) expression;
            if (cast.getColumnDefinitions().size() > 1) {
                throw unsupported(cast);
            }
            Vector arguments = tokens(cast.getLeftExpression());
            arguments.add(" AS " + cast.getColDataType());
            tokens.add(new FunctionCalls(cast.isUseCastKeyword() ? cast.keyword : "CAST", arguments, null, null, null));
        } else if (expression instanceof ExtractExpression) {
            ExtractExpression extract = (ExtractExpression) expression;
            Vector arguments = new Vector(List.of(extract.getName() + " FROM "));
            addTokens(extract.getExpression(), arguments);
            tokens.add(new FunctionCalls("EXTRACT", arguments, null, null, null));
        } else if (expression instanceof CaseExpression) {
            CaseExpression caseExpression = (CaseExpression) expression;
            Vector whens = new Vector();
            for (WhenClause when : caseExpression.getWhenClauses()) {
                whens.add(new WhenStatement(whereExpression(when.getWhenExpression()), column(when.getThenExpression(), null)));
            }
            tokens.add(new CaseStatement(
                    caseExpression.getSwitchExpression() == null ? null : whereExpression(caseExpression.getSwitchExpression()),
                    whens, caseExpression.getElseExpression() == null ? null : column(caseExpression.getElseExpression(), null)));
        } else if (isSubquery(expression)) {
            tokens.add("(");
            tokens.add(query(((ParenthesedSelect) expression).getSelect()));
            tokens.add(")");
        } else if (expression instanceof Column) {
            Column column = (Column) expression;
            TableColumn tableColumn = new TableColumn();
            tableColumn.setTableName(column.getTable() == null ? null : column.getTable().getFullyQualifiedName());
            tableColumn.setColumnName(column.getColumnName());
            tokens.add(tableColumn);
        } else if (expression instanceof StringValue) {
            tokens.add(expression.toString());
        } else {
            // Any other expression: its own text, with the tokens of its parts spliced in where
            // they stand in that text.
            String text = expression.toString();
            int at = 0;
            for (Expression part : parts(expression)) {
                String partText = part.toString();
                int found = text.indexOf(partText, at);
                if (found < 0) {
                    throw unsupported(expression);
                }
                tokens.add(text(text.substring(at, found)));
                addTokens(part, tokens);
                at = found + partText.length();
            }
            tokens.add(text(text.substring(at)));
        }
    }

    private static List<Expression> parts(Expression expression) {
        if (expression instanceof BinaryExpression) {
            return List.of(((BinaryExpression) expression).getLeftExpression(), ((BinaryExpression) expression).getRightExpression());
        } else if (expression instanceof ExpressionList) {
            return new ArrayList<>((ExpressionList<?>) expression);
        } else if (expression instanceof Parenthesis) {
            return List.of(((Parenthesis) expression).getExpression());
        } else if (expression instanceof NotExpression) {
            return List.of(((NotExpression) expression).getExpression());
        } else if (expression instanceof SignedExpression) {
            return List.of(((SignedExpression) expression).getExpression());
        } else if (expression instanceof IsNullExpression) {
            return List.of(((IsNullExpression) expression).getLeftExpression());
        } else if (expression instanceof IsBooleanExpression) {
            return List.of(((IsBooleanExpression) expression).getLeftExpression());
        } else if (expression instanceof Between) {
            Between between = (Between) expression;
            return List.of(between.getLeftExpression(), between.getBetweenExpressionStart(), between.getBetweenExpressionEnd());
        } else if (expression instanceof InExpression) {
            return List.of(((InExpression) expression).getLeftExpression(), ((InExpression) expression).getRightExpression());
        } else if (expression instanceof ExistsExpression) {
            return List.of(((ExistsExpression) expression).getRightExpression());
        } else if (expression instanceof AnyComparisonExpression) {
            return List.of(((AnyComparisonExpression) expression).getSelect());
        } else if (expression instanceof IntervalExpression && ((IntervalExpression) expression).getExpression() != null) {
            return List.of(((IntervalExpression) expression).getExpression());
        }
        return List.of();
    }

    private FunctionCalls function(Function function) throws Exception {
        if (function.getNamedParameters() != null || function.getOrderByElements() != null || function.getKeep() != null
                || function.getAttribute() != null || function.isEscaped()) {
            throw unsupported(function);
        }
        Vector arguments = new Vector();
        if (function.isDistinct()) {
            arguments.add("DISTINCT ");
        }
        if (function.getParameters() != null) {
            addList(function.getParameters(), arguments);
        }
        return new FunctionCalls(function.getName(), arguments, null, null, null);
    }

    private FunctionCalls analytic(AnalyticExpression analytic) throws Exception {
        if (analytic.getKeep() != null || analytic.getFilterExpression() != null || analytic.getWindowName() != null
                || analytic.isIgnoreNulls() || analytic.isIgnoreNullsOutside() || analytic.getFuncOrderBy() != null
                || analytic.getType() != AnalyticType.OVER) {
            throw unsupported(analytic);
        }
        Vector arguments = new Vector();
        if (analytic.isDistinct()) {
            arguments.add("DISTINCT ");
        }
        if (analytic.getExpression() != null) {
            addList(Arrays.asList(analytic.getExpression(), analytic.getOffset(), analytic.getDefaultValue()), arguments);
        } else if (analytic.isAllColumns()) {
            arguments.add("*");
        }
        QueryPartitionClause partition = null;
        if (analytic.getPartitionExpressionList() != null && !analytic.getPartitionExpressionList().isEmpty()) {
            Vector columns = new Vector();
            for (Object expression : analytic.getPartitionExpressionList()) {
                columns.add(column((Expression) expression, null));
            }
            partition = new QueryPartitionClause(columns);
        }
        String frame = analytic.getWindowElement() == null ? "" : text(analytic.getWindowElement().toString());
        return new FunctionCalls(analytic.getName(), arguments, partition, orderBy(analytic.getOrderByElements()), frame);
    }

    /** The non-null expressions, separated by commas. */
    private void addList(List<? extends Expression> expressions, Vector tokens) throws Exception {
        String separator = "";
        for (Expression expression : expressions) {
            if (expression != null) {
                tokens.add(separator);
                addTokens(expression, tokens);
                separator = ", ";
            }
        }
    }

    private OrderByStatement orderBy(List<OrderByElement> elements) throws Exception {
        if (elements == null || elements.isEmpty()) {
            return null;
        }
        Vector items = new Vector();
        for (OrderByElement element : elements) {
            items.add(new OrderItem(column(element.getExpression(), null),
                    element.toString().substring(element.getExpression().toString().length())));
        }
        return new OrderByStatement(items);
    }

    private static boolean isSubquery(Object item) {
        return item instanceof ParenthesedSelect && !(item instanceof LateralSubSelect) && !(item instanceof WithItem);
    }

    private static String text(String text) throws Exception {
        if (CALL.matcher(text).matches()) {
            throw unsupported(text);
        }
        return text;
    }

    private static Exception unsupported(Object sql) {
        return new Exception("Unsupported SQL: " + sql);
    }
}
