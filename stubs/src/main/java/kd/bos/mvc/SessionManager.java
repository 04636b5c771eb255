// Stand-in for the host platform's SessionManager.
package kd.bos.mvc;

public class SessionManager {
}
