package com.facebook.share.model;

/** Stand-in for the Facebook SDK (a sign-in service): what a game request says and to whom it goes. */
public final class GameRequestContent {
    public enum Filters {
        /**
         * This stub has only APP_NON_USERS; the real enum also has APP_USERS.
         */
        APP_NON_USERS
    }

    private final String title;
    private final String message;
    /**
     * This stub has no getter for data; the real class has getData.
     */
    private final String data;
    private final String to;
    private final Filters filters;

    private GameRequestContent(Builder builder) {
        title = builder.title;
        message = builder.message;
        data = builder.data;
        to = builder.to;
        filters = builder.filters;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    /** Comma-separated user ids, or null. */
    public String getTo() {
        return to;
    }

    public Filters getFilters() {
        return filters;
    }

    public static class Builder {
        private String title;
        private String message;
        private String data;
        private String to;
        private Filters filters;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public Builder setTo(String to) {
            this.to = to;
            return this;
        }

        public Builder setFilters(Filters filters) {
            this.filters = filters;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
