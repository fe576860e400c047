// Stand-in for the platform's Encrypters: url settings are plain text here, decode gives them back.
package kd.bos.encrypt;

public final class Encrypters {

    private Encrypters() {
    }

    public static String decode(String value) {
        return value;
    }
}
