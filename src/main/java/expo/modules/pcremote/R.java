package expo.modules.pcremote;

public final class R {
    private R() {
    }
}
