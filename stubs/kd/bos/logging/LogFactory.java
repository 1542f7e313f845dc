package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the platform's log factory: hands logging on to java.util.logging.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return new Log() {
            public void info(String msg, Object... args) {
                log(Level.INFO, msg, args);
            }

            public void warn(String msg, Object... args) {
                log(Level.WARNING, msg, args);
            }

            public void error(String msg, Object... args) {
                log(Level.SEVERE, msg, args);
            }

            private void log(Level level, String msg, Object... args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                StringBuilder sb = new StringBuilder();
                int from = 0;
                int i = 0;
                for (int at = msg.indexOf("{}"); at >= 0 && i < args.length; at = msg.indexOf("{}", from)) {
                    sb.append(msg, from, at).append(args[i++]);
                    from = at + 2;
                }
                sb.append(msg.substring(from));
                Throwable thrown = args.length > i && args[args.length - 1] instanceof Throwable
                        ? (Throwable) args[args.length - 1] : null;
                logger.log(level, sb.toString(), thrown);
            }
        };
    }
}
