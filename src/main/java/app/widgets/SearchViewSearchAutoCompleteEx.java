/*
 * A search text field that reports input-method activity to an optional listener. Each new input
 * connection is wrapped in a dynamic proxy. The proxy's handler calls onReadingText when the input
 * method reads selected text or text before the cursor, and onFinishComposing when it finishes
 * composing. Every proxied call is then forwarded unchanged to the real connection.
 */
package app.widgets;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SearchViewSearchAutoCompleteEx extends SearchView.SearchAutoComplete {

    public interface EventListener {
        void onReadingText();

        void onFinishComposing();
    }

    private static final String CLASS_NAME = SearchViewSearchAutoCompleteEx.class.getName();

    private EventListener eventListener;

    public SearchViewSearchAutoCompleteEx(Context context) {
        super(context);
    }

    public SearchViewSearchAutoCompleteEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchViewSearchAutoCompleteEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EventListener getEventListener() {
        return eventListener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Creating a connection is itself reported as a read, before the superclass builds it.
        if (getEventListener() != null)
            getEventListener().onReadingText();
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        // Wraps the connection so that listener gets notified about text reads and composing commits.
        return (InputConnection) Proxy.newProxyInstance(InputConnection.class.getClassLoader(),
                new Class[]{InputConnection.class},
                new InputConnectionHandler(inputConnection));
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    private class InputConnectionHandler implements InvocationHandler {

        private final InputConnection connection;

        public InputConnectionHandler(InputConnection connection) {
            super();
            this.connection = connection;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
            // Fetched on each call instead of captured at construction, so setting or clearing the
            // listener affects connections already handed out.
            final EventListener eventListener = getEventListener();
            if (eventListener != null) {
                final String name = method.getName();
                boolean isReadMethod = false;
                // Names must match exactly, so a call such as getTextAfterCursor fires no callback
                // but is still forwarded.
                for (String readMethod : READ_METHODS) {
                    if (readMethod.equals(name)) {
                        isReadMethod = true;
                        break;
                    }
                }
                // A name is either a read or a commit, so at most one callback fires per call.
                if (isReadMethod) eventListener.onReadingText();
                else {
                    for (String commitMethod : COMMIT_METHODS) {
                        if (commitMethod.equals(name)) {
                            eventListener.onFinishComposing();
                            break;
                        }
                    }
                }
            }// if
            // Forwarding follows the callback whether or not a listener is set; an exception
            // thrown by the real method arrives wrapped in InvocationTargetException.
            return method.invoke(connection, args);
        }

    }/* END OF INNER CLASS */

    /**
     * Declared after the inner class but static, so both arrays are initialized before any
     * instance exists.
     */
    private static final String[] READ_METHODS = new String[]{
            "getSelectedText",
            "getTextBeforeCursor"
    };

    private static final String[] COMMIT_METHODS = new String[]{
            "finishComposingText",
    };

}
