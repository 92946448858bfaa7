/*
 * Part of the school-portal stand-in for local runs and tests (replaces the real portal): the one
 * table of handler areas. Each area class registers its calls with PortalStub.register (JSON
 * calls in the envelope) or PortalStub.registerRaw (other paths).
 */
package portalstub;

/** Registers every area's handlers on a stub. */
final class HandlerTable {

    private HandlerTable() {
    }

    static void registerAll(PortalStub stub) {
        AccountHandlers.register(stub);
        ChildHandlers.register(stub);
        NoticeHandlers.register(stub);
        // Raw routes match on the end of the path, the first registered first: /cloud/filedownload
        // must come before FileHandlers' /filedownload
        CampusTvHandlers.register(stub);
        FileHandlers.register(stub);
        UpgradeHandlers.register(stub);
        HomeworkHandlers.register(stub);
        CalendarHandlers.register(stub);
        AttendanceHandlers.register(stub);
        NewsHandlers.register(stub);
        MessageHandlers.register(stub);
        PaymentHandlers.register(stub);
        PushHandlers.register(stub);
    }
}
