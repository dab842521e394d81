// Stand-in for the old libjingle org.webrtc.SessionDescription (offer/answer SDP text).
package org.webrtc;

public class SessionDescription {

    public enum Type {
        /**
         * Lacks the real enum's PRANSWER value.
         */
        OFFER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase();
        }

        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase());
        }
    }

    public final Type type;

    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
