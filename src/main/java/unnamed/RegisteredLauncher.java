/*
 * Launcher bound to a registry key and contract that looks up its request code at launch time and
 * hands the input to the registry.
 */
package unnamed;

import androidx.activity.result.IntentSenderRequest;

public final class RegisteredLauncher extends ResultLauncher {
    public final ResultRegistry registry;
    public final String key;
    public final ResultContract contract;

    public RegisteredLauncher(ResultRegistry registry, String key, ResultContract contract) {
        this.registry = registry;
        this.key = key;
        this.contract = contract;
    }

    @Override
    public final void launch(IntentSenderRequest input) {
        // An unregistered key has no request code and ends in the IllegalStateException below.
        Object num = this.registry.keyToRequestCode.get(this.key);
        if (num != null) {
            int intValue = ((Number) num).intValue();
            // The key is marked launched before onLaunch runs and unmarked if onLaunch throws, so
            // a failed launch leaves no stale entry.
            this.registry.launchedKeys.add(this.key);
            try {
                this.registry.onLaunch(intValue, this.contract, input);
                return;
            } catch (Exception e) {
                this.registry.launchedKeys.remove(this.key);
                throw e;
            }
        } else {
            String message = "Attempting to launch an unregistered ActivityResultLauncher with contract "
                    + this.contract + " and input " + input
                    + ". You must ensure the ActivityResultLauncher is registered before calling launch().";
            throw new IllegalStateException(message);
        }
    }
}
