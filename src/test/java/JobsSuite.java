import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** All tests share one game in one host; the exit ends it, so it comes last. */
@RunWith(Suite.class)
@Suite.SuiteClasses({MenuTest.class, PlayTest.class, ItemTest.class, StageTest.class, RulesTest.class, ExitTest.class})
public class JobsSuite {
}
