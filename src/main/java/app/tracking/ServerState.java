/*
 * Status carrying an int code; two ServerState objects are equal, and hash alike, exactly when
 * their codes match.
 */
package app.tracking;

public final class ServerState extends Status {

    public final int code;

    public ServerState(int code) {
        this.code = code;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ServerState)) return false;
        ServerState that = (ServerState) other;
        if (code != that.code) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(code);
    }

    @Override
    public final String toString() {
        return "Server(code=" + code + ')';
    }
}
