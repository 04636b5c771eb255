/*
 * Checks how TreeDepthFirstScheduleExecutor walks a task tree built from an account tree and an
 * org tree. taskTree pairs every account with every org through AddingAssistAdapter, so the tree
 * holds six tasks named account_org. Service logs each batch it is handed and lets the interface's
 * default batchExecute produce the results. The first test pins the batch order and the schedule
 * sequence numbers. The second shows that once a task fails no more batches run, and the remaining
 * tasks get fast-fail results. Results are read back by node id through BiTreeNode.toMap.
 */
package kd.fi.bd.enhance.treetask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.OrgVO;

public class TreeDepthFirstScheduleExecutorTest {

    /** Result of one task: ok or not, and how it came about. */
    static class Result implements ITaskResult {
        final boolean ok;
        /**
         * Tells which path produced the result: "run" from execute, "fast" from
         * buildFastFailResult, "skip" from validation, or "exception:" followed by the message.
         */
        final String how;

        Result(boolean ok, String how) {
            this.ok = ok;
            this.how = how;
        }

        @Override
        public boolean isSuccessful() {
            return ok;
        }
    }

    static class Ctx implements ITaskContext<String, Result> {
        final String id;
        Result result;
        BiTreeNode node;

        Ctx(String account, long org) {
            // Account "1001.01" and org 2 give "1001.01_2", and the tests look tree nodes up by
            // these same strings.
            this.id = account + "_" + org;
        }

        @Override
        public String getData() {
            return id;
        }

        @Override
        public <T extends ITaskContext<String, Result>> void bindNode(BiTreeNode<String, T> node) {
            this.node = node;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends ITaskContext<String, Result>> BiTreeNode<String, T> getBindNode() {
            // The node is kept in a raw field, so returning it as the caller's node type is an
            // unchecked conversion.
            return node;
        }

        @Override
        public Result getExecutionResult() {
            return result;
        }

        @Override
        public void setExecutionResult(Result result) {
            this.result = result;
        }
    }

    /** Records each batch; fails the named tasks and skips the named one on validation. */
    static class Service implements ITaskService<Result, Ctx> {
        /**
         * Holds one list of context ids per batchExecute call, in call order.
         */
        final List<List<String>> batches = new ArrayList<>();
        /**
         * Ids whose execute returns an unsuccessful result; the list is empty by default, so every
         * executed task succeeds.
         */
        List<String> failing = Collections.emptyList();
        String skipped = "";

        @Override
        public Result buildExceptionResult(Ctx ct, Exception exception) {
            return new Result(false, "exception:" + exception.getMessage());
        }

        @Override
        public Result buildFastFailResult(Ctx ct) {
            return new Result(false, "fast");
        }

        @Override
        public Optional<Result> validateBeforeExecution(Ctx ct) {
            // A present result takes the place of execution: the second test shows that the
            // skipped task never reaches a batch.
            return skipped.equals(ct.getData()) ? Optional.of(new Result(true, "skip")) : Optional.empty();
        }

        @Override
        public Result execute(Ctx ct) {
            return new Result(!failing.contains(ct.getData()), "run");
        }

        @Override
        public List<Result> batchExecute(List<Ctx> contexts) {
            // The batch is logged before delegating, so it is recorded even if executing it
            // throws.
            batches.add(contexts.stream().map(Ctx::getData).collect(Collectors.toList()));
            // The default implementation executes each context, and the "run" results the tests
            // read come from execute.
            return ITaskService.super.batchExecute(contexts);
        }
    }

    /** Account 1001 with child 1001.01, each mirrored over org 1 with children 2 and 3. */
    private static DependBiTreeNode<Ctx> taskTree() {
        BiTreeNode<Long, OrgVO> org = new BiTreeNode<>(1L, null);
        new BiTreeNode<Long, OrgVO>(2L, null).setParent(org);
        new BiTreeNode<Long, OrgVO>(3L, null).setParent(org);
        BiTreeNode<String, String> account = new BiTreeNode<>("1001", "parent");
        new BiTreeNode<>("1001.01", "child").setParent(account);
        // Only ids are used here: each account/org pair becomes one Ctx, and the third argument,
        // passed as null, is ignored.
        AddingAssistAdapter<Ctx, String, Object> adapter = new AddingAssistAdapter<Ctx, String, Object>() {
            @Override
            protected Ctx getTaskContext(BiTreeNode<String, String> node, BiTreeNode<Long, OrgVO> x, Object ct) {
                return new Ctx(node.getId(), x.getId());
            }
        };
        return adapter.buildAccOrgTree(org, account, null);
    }

    private static Result result(DependBiTreeNode<Ctx> root, String id) {
        return BiTreeNode.toMap(root).get(id).getData().getExecutionResult();
    }

    @Test
    public void childAccountsRunBeforeTheOrgTasksOfTheirParentAccount() {
        DependBiTreeNode<Ctx> root = taskTree();
        Service service = new Service();
        new TreeDepthFirstScheduleExecutor<>(root).execute(service);

        // A batch only holds tasks whose children are done: first the child account's orgs 2 and
        // 3, then its org 1, then the same pattern for 1001.
        assertEquals(Arrays.asList(
                Arrays.asList("1001.01_2", "1001.01_3"),
                Collections.singletonList("1001.01_1"),
                Arrays.asList("1001_2", "1001_3"),
                Collections.singletonList("1001_1")), service.batches);
        // The schedule sequence is the 1-based batch number: 1001.01_3 ran in the first batch and
        // the root in the fourth and last.
        assertEquals(1, ((DependBiTreeNode<Ctx>) BiTreeNode.toMap(root).get("1001.01_3")).getScheduleSeq());
        assertEquals(4, root.getScheduleSeq());
        assertTrue(result(root, "1001_1").isSuccessful());
    }

    @Test
    public void aFailureFastFailsParentsAndDependantsAndValidationResultsAreKept() {
        DependBiTreeNode<Ctx> root = taskTree();
        Service service = new Service();
        service.failing = Collections.singletonList("1001.01_2");
        service.skipped = "1001.01_3";
        new TreeDepthFirstScheduleExecutor<>(root).execute(service);

        // Only 1001.01_2 was executed; 1001.01_3 was settled by validation, and nothing ran after
        // the failure.
        assertEquals(Collections.singletonList(Collections.singletonList("1001.01_2")), service.batches);
        assertEquals("run", result(root, "1001.01_2").how);
        assertFalse(result(root, "1001.01_2").isSuccessful());
        assertEquals("skip", result(root, "1001.01_3").how);
        // 1001_3 is no descendant of the failed task: it fails through its dependency on 1001.01_1
        for (String id : new String[]{"1001.01_1", "1001_2", "1001_3", "1001_1"}) {
            assertEquals(id, "fast", result(root, id).how);
        }
    }
}
