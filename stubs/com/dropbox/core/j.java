// Replaces the Dropbox client (written for this project from its calls).
package com.dropbox.core;

public class j
{
    final String clientId;

    j(String clientId)
    {
        this.clientId = clientId;
    }

    public static b a(String clientId)
    {
        return new b(clientId);
    }

    public static class b
    {
        private final String id;

        b(String id)
        {
            this.id = id;
        }

        public j a()
        {
            return new j(id);
        }
    }
}
