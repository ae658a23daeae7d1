/*
 * Completion step that runs on its own thread after a URL download. An ERROR status goes to
 * LibraryUpdater.setErrorStatus; any other status calls the onSuccess hook, which can read the
 * text set through setResult.
 */
package com.ixvorix.investorrelationscore.network;

import com.ixvorix.investorrelationscore.documents.LibraryUpdater;
import com.ixvorix.investorrelationscore.tools.IRStatus;

public class TaskResultAction implements Runnable {

    private IRStatus mIrStatus = new IRStatus();
    /**
     * Stays null after a failed download, because the downloader sets it only for non-ERROR
     * statuses.
     */
    private String mResult;

    public IRStatus getIRStatus() {
        return mIrStatus;
    }

    public void setIRStatus(IRStatus status) {
        mIrStatus = status;
    }

    @Override
    public void run() {
        if (getIRStatus().getIRStatusTag() == IRStatus.CommandStatus.ERROR) {
            LibraryUpdater.setErrorStatus(getIRStatus());
        } else {
            onSuccess();
        }
    }

    /**
     * Called when the task finished without error; meant to be overridden.
     */
    public void onSuccess(){

    }

    public void setResult(String mResult) {
        this.mResult = mResult;
    }

    public String getResult() {
        return mResult;
    }
}
