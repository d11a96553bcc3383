/*
 * Turns a Lua error message and Lua stack frames into a Java Throwable; frames are converted once
 * at construction, and the overridden getters return that message and converted trace in place of
 * what Throwable itself records.
 */
package plugin.crashlytics;

import androidx.annotation.NonNull;

class LuaError extends Throwable {
    private String message;

    private StackTraceElement[] stackTrace;

    public LuaError(String message, LuaStackTraceElement[] stackTraceElements) {
        this.message = message;
        stackTrace = generateJavaStackTrace(stackTraceElements);
    }

    private StackTraceElement[] generateJavaStackTrace(LuaStackTraceElement[] stackTraceElements) {
        int length = stackTraceElements.length;
        StackTraceElement[] javaStackElements = new StackTraceElement[length];

        for (int i = 0; i < length; i++) {
            LuaStackTraceElement element = stackTraceElements[i];
            if (element != null) {
                javaStackElements[i] = new StackTraceElement("Lua", element.location, element.file, element.line);
            } else {
                javaStackElements[i] = new StackTraceElement("Unknown", "", "", 0);
            }
        }

        return javaStackElements;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getLocalizedMessage() {
        return message;
    }

    @Override
    public StackTraceElement[] getStackTrace() {
        return stackTrace;
    }

    public static class LuaStackTraceElement {
        private String location;
        private String file;
        private int line;

        public LuaStackTraceElement(@NonNull String location, @NonNull String file, int line) {
            this.location = location;
            this.file = file;
            this.line = line;
        }
    }

}
