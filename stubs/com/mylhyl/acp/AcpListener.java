// Stand-in for the Acp library's AcpListener (com.mylhyl.acp): the outcome of a permission request.
package com.mylhyl.acp;

import java.util.List;

public interface AcpListener {
    void onGranted();

    void onDenied(List<String> permissions);
}
