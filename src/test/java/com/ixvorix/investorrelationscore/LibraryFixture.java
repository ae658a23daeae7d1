package com.ixvorix.investorrelationscore;

import com.ixvorix.investorrelationscore.controller.MainController;
import com.ixvorix.investorrelationscore.dataimport.IRDataImporter;
import com.ixvorix.investorrelationscore.documents.DocumentManager;
import com.ixvorix.investorrelationscore.documents.LibraryUpdater;

import java.lang.reflect.Field;

import stubserver.StubServer;

/** Test helper for the library tests: each test starts as a new app process would. */
final class LibraryFixture {

    private LibraryFixture() {
    }

    /** Clears the app's singletons (a new process) and starts the server stand-in. */
    static StubServer newProcess() throws Exception {
        clear(MainController.class, "mInstance", null);
        clear(MainController.class, "sIsRefreshing", false);
        clear(DocumentManager.class, "mDocumentManager", null);
        clear(IRDataImporter.class, "mIRDataImporter", null);
        clear(LibraryUpdater.class, "errorStatus", null);
        return StubServer.start();
    }

    private static void clear(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
