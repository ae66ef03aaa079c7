// Stand-in for Oracle Service Bus' com.bea.wli.sb.stages.expressions.ExpressionExecutor, which runs
// an action's XQuery expression on the message context. Here an expression is one of the forms a
// Report action commonly holds: a string literal ('INST' or "INST"), or a context variable ($sn).
package com.bea.wli.sb.stages.expressions;

import com.bea.wli.sb.stages.impl.ExecutionContextImpl;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlString;

public class ExpressionExecutor {

    /** How results are handed out (whether XML is copied). */
    public static class ExecutionOptions {
        private boolean copyXml = true;

        public ExecutionOptions setCopyXml(boolean copyXml) {
            this.copyXml = copyXml;
            return this;
        }
    }

    private final String expression;

    public ExpressionExecutor(String expression) {
        this.expression = expression.trim();
    }

    public Object[] executeJavaObject(ExecutionContextImpl context, ExecutionOptions options) throws ExpressionException {
        Object value = evaluate(context);
        return value == null ? new Object[0] : new Object[] { value };
    }

    public XmlObject[] executeXmlObject(ExecutionContextImpl context, ExecutionOptions options) throws ExpressionException {
        Object value = evaluate(context);
        if (value == null) {
            return new XmlObject[0];
        }
        if (!(value instanceof XmlObject)) {
            XmlString text = XmlString.Factory.newInstance();
            text.setStringValue(value.toString());
            return new XmlObject[] { text };
        }
        return new XmlObject[] { options.copyXml ? ((XmlObject) value).copy() : (XmlObject) value };
    }

    public void dispose() {
    }

    private Object evaluate(ExecutionContextImpl context) throws ExpressionException {
        char first = expression.isEmpty() ? ' ' : expression.charAt(0);
        if ((first == '\'' || first == '"') && expression.length() > 1 && expression.charAt(expression.length() - 1) == first) {
            return expression.substring(1, expression.length() - 1);
        } else if (first == '$') {
            return context.getMessageContext().getVariableValue(expression.substring(1));
        }
        // Only a quoted literal or a bare $variable is evaluated here, and anything else throws,
        // while OSB evaluates any XQuery expression.
        throw new ExpressionException("expression not supported by the stand-in: " + expression);
    }
}
