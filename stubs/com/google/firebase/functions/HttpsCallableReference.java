// Stand-in for a Cloud Functions callable (see FirebaseFunctions).
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    /**
     * The data argument is ignored here; Firebase sends it to the function.
     */
    public Task<HttpsCallableResult> call(Object data) {
        return Tasks.forException(new FirebaseFunctionsException("Function " + name + " is not deployed",
                FirebaseFunctionsException.Code.NOT_FOUND, null));
    }
}
