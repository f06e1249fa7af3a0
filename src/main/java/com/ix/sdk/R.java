package com.ix.sdk;

public final class R {
    private R() {

    }
    public static final class string{
        public static final int app_name = 2131755106;

        private string(){

        }
    }
}
