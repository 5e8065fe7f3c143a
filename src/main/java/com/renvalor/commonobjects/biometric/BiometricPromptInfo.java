/*
 * Settings for a biometric prompt, filled in through Builder. create fixes the title, the chained
 * setters add the rest, and build returns the object that BiometricManager reads when it shows the
 * prompt.
 */
package com.renvalor.commonobjects.biometric;

import android.content.Context;

public class BiometricPromptInfo {
    private final String title;
    /**
     * subtitle and negativeButtonText stay null unless their setters are called.
     */
    private String subtitle;
    private String negativeButtonText;
    /**
     * Stays true when setConfirmationRequired is never called.
     */
    private boolean confirmationRequired = true;

    private BiometricPromptInfo(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getNegativeButtonText() {
        return negativeButtonText;
    }

    public boolean isConfirmationRequired() {
        return confirmationRequired;
    }

    public static class Builder {
        private final BiometricPromptInfo promptInfo;

        private Builder(String title) {
            promptInfo = new BiometricPromptInfo(title);
        }

        public static Builder create(Context context, String title) {
            return new Builder(title);
        }

        public Builder setSubtitle(String subtitle) {
            promptInfo.subtitle = subtitle;
            return this;
        }

        public Builder setNegativeButtonText(String negativeButtonText) {
            promptInfo.negativeButtonText = negativeButtonText;
            return this;
        }

        public Builder setConfirmationRequired(boolean confirmationRequired) {
            promptInfo.confirmationRequired = confirmationRequired;
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy, so later setter calls on the same
         * builder still change an object that is already built.
         */
        public BiometricPromptInfo build() {
            return promptInfo;
        }
    }
}
