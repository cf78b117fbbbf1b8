package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the browser's script bridge (the page's window object): there is no browser here,
 * so each call made on the window is printed on standard output.
 */
public class JSObject {
    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object call(String methodName, Object... args) {
        StringBuffer line = new StringBuffer("JSObject.call ").append(methodName).append("(");
        for (int i = 0; i < args.length; i++) {
            line.append(i == 0 ? "" : ", ").append(args[i]);
        }
        System.out.println(line.append(")").toString());
        // Always null here, whereas the browser returns the script function's result.
        return null;
    }
}
