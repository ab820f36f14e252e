// Stand-in for the host platform's log factory: loggers that write to standard error.
package kd.bos.logging;

public class LogFactory {

    /**
     * Each call makes a new logger that prints every level to standard error, whereas the
     * platform's loggers follow its logging configuration.
     */
    public static Log getLog(Class<?> clazz) {
        return new StdErrLog(clazz.getName());
    }

    private static class StdErrLog implements Log {

        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        private void write(String level, String format, Object[] args) {
            StringBuilder sb = new StringBuilder();
            String text = String.valueOf(format);
            Throwable t = null;
            int used = 0;
            int from = 0;
            int at;
            while ((at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at);
                if (args != null && used < args.length) {
                    sb.append(args[used++]);
                } else {
                    sb.append("{}");
                }
                from = at + 2;
            }
            sb.append(text.substring(from));
            if (args != null && args.length > used && args[args.length - 1] instanceof Throwable) {
                t = (Throwable) args[args.length - 1];
            }
            System.err.println(level + " " + name + " - " + sb);
            if (t != null) {
                t.printStackTrace();
            }
        }

        @Override
        public void info(String msg) {
            write("INFO", msg, null);
        }

        @Override
        public void info(String format, Object... args) {
            write("INFO", format, args);
        }

        @Override
        public void error(String msg) {
            write("ERROR", msg, null);
        }

        @Override
        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), new Object[] {t});
        }

        @Override
        public void error(String msg, Throwable t) {
            write("ERROR", msg, new Object[] {t});
        }

        @Override
        public void error(String format, Object... args) {
            write("ERROR", format, args);
        }
    }
}
