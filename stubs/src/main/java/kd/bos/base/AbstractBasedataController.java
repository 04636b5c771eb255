// Stand-in for the host platform's AbstractBasedataController.
package kd.bos.base;

public class AbstractBasedataController {
}
