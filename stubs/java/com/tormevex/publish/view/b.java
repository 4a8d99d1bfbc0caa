// Stands in for the publish library's audio recorder listener (obfuscated name as the app uses it).
package com.tormevex.publish.view;

public interface b {
    void onRecordStart();

    void onRecordStop();

    void onAudioDelete();
}
