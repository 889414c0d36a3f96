// Stand-in for the Flutter engine (not served by any registry here): only the reply type.
package io.flutter.plugin.common;

public class BasicMessageChannel {
    public interface Reply<T> {
        void reply(T reply);
    }
}
