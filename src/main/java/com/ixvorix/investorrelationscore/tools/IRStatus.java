package com.ixvorix.investorrelationscore.tools;

/**
 * Result of a step. A fresh IRStatus is the success value; one built from an exception is an
 * error carrying the exception's message.
 */
public class IRStatus {

    public enum CommandStatus {
        STATUS_OK, ERROR, CANCELED
    }

    private CommandStatus mIRStatusTag = CommandStatus.STATUS_OK;
    private String mErrorString;
    private Object mCommandResult;

    public IRStatus() {
    }

    public IRStatus(Exception e) {
        mIRStatusTag = CommandStatus.ERROR;
        mErrorString = e.getMessage();
    }

    public CommandStatus getIRStatusTag() {
        return mIRStatusTag;
    }

    public void setIRStatusTag(CommandStatus irStatusTag) {
        this.mIRStatusTag = irStatusTag;
    }

    public String getErrorString() {
        return mErrorString;
    }

    public void setErrorString(String errorString) {
        this.mErrorString = errorString;
    }

    public Object getCommandResult() {
        return mCommandResult;
    }

    public void setCommandResult(Object commandResult) {
        this.mCommandResult = commandResult;
    }
}
