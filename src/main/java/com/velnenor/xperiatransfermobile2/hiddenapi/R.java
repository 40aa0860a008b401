package com.velnenor.xperiatransfermobile2.hiddenapi;

public final class R {

    private R() {
        // Access not allowed
    }
}
