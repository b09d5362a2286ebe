/* Stand-in for the database's PL/SQL package UE_PVT_CALSEP. */
package plsql;

public class UePvtCalsep {
    /**
     * The project user exit run after a Calsep calculation has written its results (PVTSIM_RATE, PVTSIM_PROP,
     * PVTSIM_COMP) of a test device, day ('YYYY-MM-DD"T"HH24:MI:SS', as the caller binds it) and result: in its
     * plainest form a project adds nothing.
     */
    public static void postExecute(String objectId, String daytime, String resultNo) {
    }
}
