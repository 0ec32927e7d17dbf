package app.dexguard.core;

/**
 * Thrown back to the caller of a plugin when a call fails; carries only the failure's message.
 */
public class ClientException extends RuntimeException {

    public ClientException(String message) {
        super(message);
    }
}
