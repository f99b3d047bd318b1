/*
 * Tests Main in two ways. Some feed scripted lines to Main.main through redirected System.in and
 * System.out, then find the printed save paths and read those paper files back. Others call Main's
 * private generators by reflection thousands of times and check each question's operators, operand
 * count, divisibility, value range and bracket structure. Tests that save papers first delete that
 * account's folder under papers, so files and history from earlier runs cannot change the result.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

class MainTest {

    /**
     * Tests count prompts by splitting the output with limit -1, which gives one more piece than
     * there are matches.
     */
    private static final String LOGIN_PROMPT = "请输入用户名和密码（用空格分隔），或输入-1退出：";
    private static final String LOGIN_REFUSED = "请输入正确的用户名、密码，或输入-1退出";
    /**
     * Group 1 is the path printed after each save, and savedPapers collects the matches in print
     * order.
     */
    private static final Pattern SAVED = Pattern.compile("已生成并保存：(.+)");
    // Integers of a question, leaving out the 2 of "^2".
    private static final Pattern NUMBER = Pattern.compile("(?<!\\^)\\d+");
    /**
     * Only an operator with a space on each side matches, and group 1 is the operator itself.
     */
    private static final Pattern OPERATOR = Pattern.compile(" ([-+*/]) ");

    /** Runs Main.main on the given input, as a teacher would type it, and returns what it prints. */
    private static String run(String input) {
        // Both real streams are kept so that finally can restore them even if main throws;
        // otherwise later tests would use the byte buffers.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        // Autoflush and UTF-8 make the buffer hold everything printed, decoded below with the same
        // charset.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            Main.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    private static void clearPapers(String username) throws IOException {
        Path dir = Path.of("papers", username);
        if (!Files.exists(dir)) return;
        // Files.walk lists a directory before its contents, so reverse order deletes children
        // first and each directory is empty when deleted.
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    private static List<Path> savedPapers(String output) {
        List<Path> paths = new ArrayList<>();
        Matcher m = SAVED.matcher(output);
        while (m.find()) paths.add(Path.of(m.group(1)));
        return paths;
    }

    /** Reads a paper, checks its numbering and blank lines, and returns its questions. */
    private static List<String> readPaper(Path paper, int count) throws IOException {
        // The name must be four digits, then five hyphen-separated groups of one or two digits,
        // then ".txt".
        assertTrue(paper.getFileName().toString().matches("\\d{4}(-\\d{1,2}){5}\\.txt"), paper.toString());
        List<String> lines = Files.readAllLines(paper, StandardCharsets.UTF_8);
        // Each question line is followed by a blank line, so 10 questions give 20 lines, with
        // question i at index 2i and a blank line at 2i+1.
        assertEquals(2 * count, lines.size());
        List<String> questions = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String prefix = (i + 1) + ". ";
            assertTrue(lines.get(2 * i).startsWith(prefix), lines.get(2 * i));
            assertEquals("", lines.get(2 * i + 1));
            questions.add(lines.get(2 * i).substring(prefix.length()));
        }
        return questions;
    }

    private static void assertLevel(Main.Level level, String q) {
        // Any sin, cos or tan followed by '(' marks trig, and "^2" or "√" marks junior.
        boolean trig = q.matches(".*(sin|cos|tan)\\(.*");
        boolean junior = q.contains("^2") || q.contains("√");
        switch (level) {
            // 小学 allows only digits, spaces, + * / and parentheses, ending in " =", so it has no
            // minus, square, root or trig.
            case 小学 -> assertTrue(q.matches("[\\d +*/()]+ ="), q);
            case 初中 -> assertTrue(junior && !trig, q);
            case 高中 -> assertTrue(trig, q);
        }
    }

    /**
     * Looks up a declared static method of Main by exact parameter types, opens it with
     * setAccessible and invokes it with a null receiver.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = Main.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static String generateQuestion(Main.Level level) throws Exception {
        return (String) call("generateQuestion", new Class<?>[] {Main.Level.class}, level);
    }

    @Test
    void loginAndCountSavePrimaryPaper() throws Exception {
        clearPapers("张三1");
        // Log in, ask for 10 questions, log out with -1, then -1 at the login prompt ends the
        // program.
        String out = run("张三1 123\n10\n-1\n-1\n");
        assertTrue(out.contains("当前选择为小学出题"), out);
        List<Path> papers = savedPapers(out);
        assertEquals(1, papers.size(), out);
        // The printed path is absolute, and its parent must be papers/<user> resolved against the
        // working directory.
        assertEquals(Path.of("papers", "张三1").toAbsolutePath(), papers.get(0).getParent());
        List<String> questions = readPaper(papers.get(0), 10);
        assertEquals(10, new HashSet<>(questions).size());
        for (String q : questions) assertLevel(Main.Level.小学, q);
    }

    @Test
    void switchChangesLevelForThisLoginOnly() throws Exception {
        clearPapers("张三2");
        // "切换为大学" names no level and must be refused. The script then switches to 初中 and 高中 with
        // 10 questions each, logs out, logs in again and leaves.
        String out = run("张三2 123\n切换为大学\n切换为初中\n10\n切换为高中\n10\n-1\n张三2 123\n-1\n-1\n");
        assertTrue(out.contains("请输入小学、初中和高中三个选项中的一个"), out);
        List<Path> papers = savedPapers(out);
        assertEquals(2, papers.size(), out);
        // Papers are saved in output order, so the first is 初中 and the second 高中.
        for (String q : readPaper(papers.get(0), 10)) assertLevel(Main.Level.初中, q);
        for (String q : readPaper(papers.get(1), 10)) assertLevel(Main.Level.高中, q);
        // The next login starts again at the account's own level.
        assertTrue(out.endsWith("当前选择为小学出题\n准备生成小学数学题目，请输入生成题目数量（输入-1将退出当前用户，重新登录）\n"
                + LOGIN_PROMPT + "\n"), out);
    }

    @Test
    void logoutReturnsToLoginAndMinusOneEndsProgram() throws Exception {
        clearPapers("李四2");
        String out = run("张三3 123\n-1\n李四2 123\n10\n-1\n-1\n张三3 123\n");
        // The prompt appears three times: at start and after each of the two logouts.
        assertEquals(3, out.split(LOGIN_PROMPT, -1).length - 1, out);
        assertTrue(out.contains("当前选择为初中出题"), out);
        for (String q : readPaper(savedPapers(out).get(0), 10)) assertLevel(Main.Level.初中, q);
        // The login after -1 at the login prompt is never read.
        assertEquals(1, out.split("当前选择为小学出题", -1).length - 1, out);
    }

    @Test
    void wrongLinesAndCountsAreRefused() {
        // Wrong password, a missing password, an extra field and an empty line make four refusals.
        // After a valid login, 9 and 31 are out of range and "abc" gets its own message.
        String out = run("张三1 999\n张三1\n张三1 123 4\n\n张三1 123\n9\n31\nabc\n");
        assertEquals(4, out.split(LOGIN_REFUSED, -1).length - 1, out);
        assertEquals(2, out.split("题目数量应为10-30之间（含），或-1退出登录", -1).length - 1, out);
        assertTrue(out.contains("请输入10-30之间的整数，或-1退出登录，或输入‘切换为XX’"), out);
        assertFalse(out.contains("已生成并保存"), out);
    }

    @Test
    @SuppressWarnings("unchecked")
    void savedPaperReadsBackAsHistory() throws Exception {
        clearPapers("王五1");
        // An empty history excludes nothing, and loading must give back exactly the saved
        // questions, without numbers or blank lines.
        List<String> paper = (List<String>) call("generateUniquePaper",
                new Class<?>[] {Main.Level.class, int.class, Set.class}, Main.Level.高中, 10, Set.of());
        call("savePaper", new Class<?>[] {String.class, List.class}, "王五1", paper);
        Set<String> history = (Set<String>) call("loadHistoryQuestions", new Class<?>[] {String.class}, "王五1");
        assertEquals(new HashSet<>(paper), history);
    }

    @Test
    void questionsFollowTheirLevelRules() throws Exception {
        for (Main.Level level : Main.Level.values()) {
            String operators = level == Main.Level.小学 ? "+*/" : "+-*/";
            // 高中 needs at least three operands and every level at most five; operands starts at 1
            // because n operators join n+1 operands.
            int minOperands = level == Main.Level.高中 ? 3 : 2;
            for (int i = 0; i < 2000; i++) {
                String q = generateQuestion(level);
                assertLevel(level, q);
                Matcher op = OPERATOR.matcher(q);
                int operands = 1;
                while (op.find()) {
                    operands++;
                    assertTrue(operators.contains(op.group(1)), q);
                    if (!op.group(1).equals("/")) continue;
                    // The number after '/' divides the number before it.
                    Matcher before = NUMBER.matcher(q.substring(0, op.start()));
                    // If no integer comes before the '/', prev stays 0, and 0 % d is 0.
                    int prev = 0;
                    while (before.find()) prev = Integer.parseInt(before.group());
                    Matcher after = NUMBER.matcher(q.substring(op.end()));
                    assertTrue(after.find() && prev % Integer.parseInt(after.group()) == 0, q);
                }
                assertTrue(operands >= minOperands && operands <= 5, q);
                Matcher n = NUMBER.matcher(q);
                while (n.find()) {
                    int v = Integer.parseInt(n.group());
                    // Every integer except the exponent 2 must lie between 1 and 100.
                    assertTrue(v >= 1 && v <= 100, q);
                }
            }
        }
    }

    @Test
    void questionsAreWellFormed() throws Exception {
        // An operand x, followed by zero or more space-operator-space-x groups.
        String chain = "x( [-+*/] x)*";
        for (Main.Level level : Main.Level.values()) {
            for (int i = 0; i < 2000; i++) {
                String q = generateQuestion(level);
                // Each operand becomes x, then each innermost parenthesised chain becomes x.
                String e = q.substring(0, q.length() - 2).replaceAll("√\\(\\d+\\)|(sin|cos|tan)\\(\\d+\\)|\\d+(\\^2)?", "x");
                // Each pass collapses only the innermost parentheses, so "((x + x) * x)" needs two
                // passes; the loop stops when nothing changes.
                for (String prev = ""; !e.equals(prev); ) {
                    prev = e;
                    e = e.replaceAll("\\(" + chain + "\\)", "x");
                }
                assertTrue(q.endsWith(" =") && e.matches(chain), q);
            }
        }
    }

    @Test
    void papersBackToBackLeaveOneFileEach() throws Exception {
        clearPapers("王五2");
        // Three papers of 10, 11 and 12 questions in a row must give three distinct paths, each
        // file holding its own count.
        List<Path> papers = savedPapers(run("王五2 123\n10\n11\n12\n-1\n-1\n"));
        assertEquals(3, new HashSet<>(papers).size());
        // Each file still holds its own paper.
        for (int i = 0; i < 3; i++) readPaper(papers.get(i), 10 + i);
    }
}
