package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform's resource manager: gives the text itself (one language), formatted
 * when arguments are given.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
