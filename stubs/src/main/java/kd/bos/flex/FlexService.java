// Stand-in for the host platform's FlexService.
package kd.bos.flex;

public class FlexService {
}
