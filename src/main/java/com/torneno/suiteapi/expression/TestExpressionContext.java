/*
 * Collects "@context" variable definitions keyed by the variable name found by lexing each
 * definition. addContext then prepends all stored definitions, as leading arguments, to a
 * withsinglethreaded_appian_internal call around a test expression. When nothing is stored, the
 * expression passes through unchanged.
 */
package com.torneno.suiteapi.expression;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.LexException;
import com.torneno.core.expr.Lexer;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.tree.ParseModelTokenCollection;

import java.util.LinkedHashMap;
import java.util.List;

public class TestExpressionContext {

    private static final String LOCAL_DOMAIN = Domain.LOCAL.getDomainName();
    /**
     * Insertion order is the order the definitions appear in the wrapper. Re-adding a name
     * replaces its text but keeps its first position.
     */
    private final LinkedHashMap<String, String> expressions = new LinkedHashMap();

    public TestExpressionContext(List<String> expressions) {
        for (String expression : expressions) {
            add(expression);
        }
    }
    public TestExpressionContext() {}

    public void add(String expression) {
        // Null and empty strings are skipped without lexing.
        if (expression != null && !expression.isEmpty()) {
            final String variableName = getVariableName(expression);
            expressions.put(variableName, expression);
        }
    }

    /**
     * The tokens from the first assignment token onward are removed, and the first remaining token
     * is taken as the name. With no assignment, the first token of the whole expression is used. A
     * lex failure or an empty token list is turned into a RuntimeException that shows the
     * definition.
     */
    private String getVariableName(String expression) {
        Lex lex = null;
        try {
            lex = Lexer.lex(expression, true);
        } catch (LexException e) {
            throw new RuntimeException("Error in @context variable definition: " + expression, e);
        }
        ParseModelTokenCollection tokenList = new ParseModelTokenCollection(lex.getTokens());

        // The variable name is the first token before the assignment, if there is one
        int assignmentIdx = tokenList.getIndexOfByType(TokenText.TokenTextType.ASSIGNMENT);
        if (assignmentIdx < 0) {
            if (tokenList.size() == 0) {
                throw new RuntimeException("Error in @context variable definition: <" + expression + "> no definition found.");
            }
        } else {
            tokenList = tokenList.removeLast(tokenList.size() - assignmentIdx);
        }
        TokenText variableNameToken = (TokenText) tokenList.get(0);
        return stripDomain(variableNameToken.toString(false));
    }

    protected String stripDomain(String variableName) {
        // Names are trimmed and lowercased, so definitions that differ only in case share one
        // entry.
        variableName = variableName.trim().toLowerCase();
        if (variableName.startsWith(LOCAL_DOMAIN)) {
            // This removes every occurrence of the local domain name followed by "!", not only a
            // leading one.
            variableName = variableName.replace(LOCAL_DOMAIN + "!", "");
        }
        return variableName;
    }

    public void clear() {
        expressions.clear();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("TestExpressionContext{");
        // The definitions are joined in insertion order with ", ".
        sb.append(String.join(", ", expressions.values().stream().toArray(String[]::new)));
        sb.append("}");
        return sb.toString();
    }

    public boolean isEmpty() {
        return expressions.isEmpty();
    }

    public String addContext(String expression) {
        if (expressions.isEmpty()) {
            return expression;
        }
        final StringBuilder builder = new StringBuilder();
        // Two stored definitions a and b with expression e give
        // "withsinglethreaded_appian_internal(a, b, e)".
        builder.append("withsinglethreaded_appian_internal").append("(");

        for (Object contextExpr : expressions.values()) {
            builder.append(contextExpr).append(", ");
        }

        builder.append(expression).append(")");
        return builder.toString();
    }
}
