package com.facebook;

import java.util.Date;
import java.util.List;

/** Stand-in for a Facebook access token: the token string and its expiry. */
public final class AccessToken {
    final String token;
    final Date expires;

    private AccessToken(String token, Date expires) {
        this.token = token;
        this.expires = expires;
    }

    public static AccessToken createFromExistingAccessToken(String token, Date expires, Date lastRefresh,
            AccessTokenSource source, List<String> permissions) {
        return new AccessToken(token, expires);
    }
}
