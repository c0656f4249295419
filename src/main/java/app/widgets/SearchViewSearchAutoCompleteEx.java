/*
 * Search text field that tells a listener when the input method starts or stops working with it.
 * onCreateInputConnection reports a connect and wraps the real connection in a dynamic proxy. The
 * proxy forwards every call unchanged and fires callbacks based on the method name alone. The
 * listener is read on each call, so it may be set, replaced or cleared at any time.
 */
package app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.SearchView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SearchViewSearchAutoCompleteEx extends SearchView.SearchAutoComplete {

    public interface EventListener {

        void onInputMethodServiceConnect();
        void onInputMethodServiceDisconnect();

    }

    private static final String CLASSNAME = SearchViewSearchAutoCompleteEx.class.getName();
    /**
     * Names are matched regardless of parameters. A connect callback can fire many times in one
     * session, so the listener must tolerate repeats.
     */
    private static final String[] CONNECTING_METHODS
            = new String[]{"getSelectedText", "getTextAfterCursor", "getTextBeforeCursor",
                           "beginBatchEdit", "endBatchEdit", "deleteSurroundingText",
                           "requestCursorUpdates"};
    private static final String[] DISCONNECTING_METHODS
            = new String[]{"finishComposingText"};

    private EventListener eventListener;

    public SearchViewSearchAutoCompleteEx(Context context) {
        super(context);
    }

    public SearchViewSearchAutoCompleteEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchViewSearchAutoCompleteEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // The listener is notified before the real connection is created.
        if (getEventListener() != null) {
            getEventListener().onInputMethodServiceConnect();
        }
        final InputConnection inputConnection = super.onCreateInputConnection(editorInfo);
        // Callers see only the InputConnection interface of the proxy.
        return (InputConnection) Proxy.newProxyInstance(
                InputConnection.class.getClassLoader(),
                new Class[]{InputConnection.class},
                new InputConnectionProxy(inputConnection));
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public EventListener getEventListener() {
        return eventListener;
    }

    private class InputConnectionProxy implements InvocationHandler {

        private final InputConnection inputConnection;

        public InputConnectionProxy(InputConnection inputConnection) {
            this.inputConnection = inputConnection;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // With no listener set, calls are forwarded without any name checks.
            final EventListener eventListener = SearchViewSearchAutoCompleteEx.this.getEventListener();
            if (eventListener != null) {
                final String methodName = method.getName();

                // The connecting list is checked first. A name found in neither list fires no
                // callback.
                boolean isConnecting = false;
                for (String name : CONNECTING_METHODS) {
                    if (name.equals(methodName)) {
                        eventListener.onInputMethodServiceConnect();
                        isConnecting = true;
                        break;
                    }
                }
                if (!isConnecting) {
                    for (String name : DISCONNECTING_METHODS) {
                        if (name.equals(methodName)) {
                            eventListener.onInputMethodServiceDisconnect();
                            break;
                        }
                    }
                }
            }
            // The original arguments go to the wrapped connection, and its result is returned
            // unchanged.
            return method.invoke(this.inputConnection, args);
        }
    }
}
