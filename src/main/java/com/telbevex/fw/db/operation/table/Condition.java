/*
 * Builds SQL WHERE-clause text from column, operator and value triples and joins them with AND or
 * OR. The constructor renders its own triple into criteria at once. The and and or methods append
 * another condition's text to that criteria and return this same object, so calls chain left to
 * right. getCondition renders a condition from its parts, but when that condition's stored
 * criteria has grown by chaining, it uses the whole stored text in parentheses instead.
 */
package com.telbevex.fw.db.operation.table;

/**
 * @Name : Condition.java
 * @Description : This class is used to create the condition for Stand alone
 *              Query.
 */

public class Condition {
    private String columnname;
    private Object value;
    private String operator;
    /**
     * Rendered clause text; it starts as the single parenthesised triple and grows with each and
     * or or call.
     */
    private String criteria;

    public Condition(String columnname, Object value, String operator) {
        this.columnname = columnname;
        this.value = value;
        this.operator = operator;
        buildCriteria();
    }

    public Condition and(Condition condition) {
        String right_criteria = getCondition(condition);
        // This object is changed in place: (a=1) joined with b, = and x gives (a=1) AND (b='x').
        this.criteria = this.criteria + " " + "AND" + " " + right_criteria;
        return this;
    }

    public Condition or(Condition condition) {
        String right_criteria = getCondition(condition);
        this.criteria = this.criteria + " " + "OR" + " " + right_criteria;
        return this;
    }

    public void setLogicalOperator(String operator) {
        this.operator = operator;
    }

    public String getColumnName() {
        return this.columnname;
    }

    public Object getValue() {
        return this.value;
    }

    public String getOperator() {
        return this.operator;
    }

    public String getCriteria() {
        return this.criteria;
    }

    private void buildCriteria() {
        StringBuffer criteria_buffer = new StringBuffer();
        criteria_buffer.append("(");
        criteria_buffer.append(getColumnName());
        criteria_buffer.append(getOperator());
        // Only Long and Integer go in unquoted, so age, > and 30 give (age>30); any other value is
        // quoted, and a null value gives the quoted text 'null'.
        if (getValue() instanceof Long || getValue() instanceof Integer) {
            criteria_buffer.append(getValue());
        } else {
            // quotes inside the literal are doubled so the value cannot end it
            criteria_buffer.append("'" + String.valueOf(getValue()).replace("'", "''") + "'");
        }
        criteria_buffer.append(")");
        this.criteria = criteria_buffer.toString();
    }

    public String getCondition(Condition condition) {
        StringBuffer criteria_buffer = new StringBuffer();
        criteria_buffer.append("(");
        criteria_buffer.append(condition.getColumnName());
        criteria_buffer.append(condition.getOperator());
        if (condition.getValue() instanceof Long || condition.getValue() instanceof Integer) {
            criteria_buffer.append(condition.getValue());
        } else {
            // quotes inside the literal are doubled so the value cannot end it
            criteria_buffer.append("'" + String.valueOf(condition.getValue()).replace("'", "''") + "'");
        }
        criteria_buffer.append(")");
        // a condition with clauses chained onto it goes in whole, in parentheses
        if (!criteria_buffer.toString().equals(condition.getCriteria())) {
            // If b was already joined with c, a.and(b) yields (a=1) AND ((b='x') OR (c=2)).
            return "(" + condition.getCriteria() + ")";
        }
        return criteria_buffer.toString();
    }
}
