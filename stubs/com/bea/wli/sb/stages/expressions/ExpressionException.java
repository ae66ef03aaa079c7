// Stand-in for Oracle Service Bus' com.bea.wli.sb.stages.expressions.ExpressionException: an
// expression that could not be evaluated.
package com.bea.wli.sb.stages.expressions;

public class ExpressionException extends Exception {

    public ExpressionException(String message) {
        super(message);
    }
}
