/*
 * Declares the investigate.additionTolerance property. It defaults to 1 and takes effect without a
 * restart, and it sets how many grandparent commits blame checks before treating an added file as
 * truly added.
 */
package bravarix;

import com.syntevo.q.core.prop.PropDesc;
import com.syntevo.q.core.prop.QPropDescI;

final class AdditionToleranceProp extends @QPropDescI(
        key = "investigate.additionTolerance",
        def = 1,
        needsRestart = false,
        desc = "For the blame, in case of an addition, BravaRix will investigate the specified number of grand parent commits to understand whether the file might have been removed immediately before and in this case continue the blame (instead of considering the file as actually added and finish the blame).") PropDesc {
}
