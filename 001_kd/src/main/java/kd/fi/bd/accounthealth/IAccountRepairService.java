/*
 * Repairs accounts of an account table for the given detail numbers, with one method for
 * properties and one for assist entries, each returning result records.
 */
package kd.fi.bd.accounthealth;

import java.util.List;
import java.util.Set;

import kd.fi.bd.accounthealth.accountrepair.repair.AccountRepairContext;
import kd.fi.bd.accounthealth.vo.AccountRepairResVO;

public interface IAccountRepairService {

    List<AccountRepairResVO> accountRepairForProp(AccountRepairContext context, long accountTableId, Set<String> detailNumbers);

    List<AccountRepairResVO> accountRepairForAssist(AccountRepairContext context, long accountTableId, Set<String> detailNumbers);

}
