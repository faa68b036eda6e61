// Stand-in: the live-chat push (messaging) connection a visitor opens before a chat. Not the real push server:
// it only records which visitor connected, and pushes nothing.
package stubs.livechat;

public class WmsConnection {
    private static String connectedVisitor;

    public static void connect(String visitorWmsId) {
        connectedVisitor = visitorWmsId;
    }

    public static String connectedVisitor() {
        return connectedVisitor;
    }
}
