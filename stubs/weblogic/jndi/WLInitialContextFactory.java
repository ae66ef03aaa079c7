// Stand-in for WebLogic's JNDI client factory weblogic.jndi.WLInitialContextFactory (wlthint3client),
// through which JMSMQConsumer reaches OSB's reporting queue. The "server" at the provider URL
// t3://host:port is an ActiveMQ broker listening at tcp://host:port; the context binds the names
// the code looks up: the reporting connection factories and queue, and a UserTransaction that
// commits or rolls back what the JMS contexts made by those factories received in it.
package weblogic.jndi;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.jms.JMSContext;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;

public class WLInitialContextFactory implements InitialContextFactory {

    @Override
    public Context getInitialContext(Hashtable<?, ?> env) {
        URI url = URI.create(String.valueOf(env.get(Context.PROVIDER_URL)));
        Transaction utx = new Transaction();
        // WebLogic's reporting factory is XA: JMS contexts it makes take part in the transaction
        ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory(
                (String) env.get(Context.SECURITY_PRINCIPAL), (String) env.get(Context.SECURITY_CREDENTIALS),
                "tcp://" + url.getHost() + ":" + url.getPort()) {
            @Override
            public JMSContext createContext() {
                JMSContext ctx = createContext(getUserName(), getPassword(), JMSContext.SESSION_TRANSACTED);
                utx.contexts.add(ctx);
                return ctx;
            }
        };
        // the reports are ObjectMessages of OSB's classes
        cf.setTrustAllPackages(true);
        Map<String, Object> names = new HashMap<>();
        names.put("wli.reporting.jmsprovider.dequeue.localConnectionFactory", cf);
        names.put("wli.reporting.jmsprovider.dequeue.ConnectionFactory", cf);
        names.put("wli.reporting.jmsprovider.queue", new ActiveMQQueue("wli.reporting.jmsprovider.queue"));
        names.put("javax.transaction.UserTransaction", utx);
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[]{Context.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "lookup":
                            Object bound = names.get(String.valueOf(args[0]));
                            if (bound == null) {
                                throw new NameNotFoundException(String.valueOf(args[0]));
                            }
                            return bound;
                        case "close":
                            return null;
                        default:
                            // Only lookup and close work, and other Context calls throw, where a
                            // WebLogic context also binds and lists names.
                            throw new OperationNotSupportedException(method.getName());
                    }
                });
    }

    /**
     * The UserTransaction: commit and rollback act on the transacted JMS contexts.
     */
    static class Transaction implements UserTransaction {

        final List<JMSContext> contexts = new ArrayList<>();
        private int status = Status.STATUS_NO_TRANSACTION;

        @Override
        public void begin() {
            if (status != Status.STATUS_NO_TRANSACTION) {
                throw new IllegalStateException("transaction already active");
            }
            status = Status.STATUS_ACTIVE;
        }

        @Override
        public void commit() {
            end(true);
        }

        @Override
        public void rollback() {
            end(false);
        }

        private void end(boolean commit) {
            if (status == Status.STATUS_NO_TRANSACTION) {
                throw new IllegalStateException("no transaction");
            }
            // A commit after setRollbackOnly rolls back quietly here, unlike JTA, where commit
            // then throws RollbackException.
            commit = commit && status == Status.STATUS_ACTIVE;
            status = Status.STATUS_NO_TRANSACTION;
            for (JMSContext ctx : contexts) {
                if (commit) {
                    ctx.commit();
                } else {
                    ctx.rollback();
                }
            }
        }

        @Override
        public void setRollbackOnly() {
            // Marks even with no active transaction, where JTA throws IllegalStateException.
            status = Status.STATUS_MARKED_ROLLBACK;
        }

        @Override
        public int getStatus() {
            return status;
        }

        /** The receive in a transaction is short: no timeout is enforced. */
        @Override
        public void setTransactionTimeout(int seconds) {
        }
    }
}
