/*
 * Runs a console loop that logs a user in from a fixed account table, reads a question count or a
 * "切换为" level switch, then generates arithmetic questions for the current level and saves them as
 * a numbered text file under papers/<username>. Before each paper, all of that user's earlier .txt
 * papers are read back so that new questions repeat neither earlier ones nor each other. A
 * question starts as a token list from generateBaseExpression, alternating operands and spaced
 * operators. The level's generator may then change one operand, maybeInsertParentheses may wrap
 * spans, and buildExpression joins the tokens and appends " =". All randomness comes from the
 * shared RANDOM.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;

public class Main {

    /**
     * The constant names are printed in the prompts and are also matched exactly by parseLevel
     * against the text after "切换为".
     */
    enum Level {小学, 初中, 高中}

    /**
     * level only sets the starting level after login; a later switch changes main's local
     * currentLevel, not the account.
     */
    static class Account {
        final String username;
        final String password;
        final Level level;
        Account(String username, String password, Level level) {
            this.username = username;
            this.password = password;
            this.level = level;
        }
    }

    interface QuestionGenerator { String generate(); }

    /**
     * Filled once by initAccounts before the first login and keyed by username for the lookup in
     * loginLoop.
     */
    private static final Map<String, Account> USER_MAP = new HashMap<>();
    private static final String OUTPUT_ROOT = "papers";
    private static final Random RANDOM = new Random();
    /**
     * Both bounds are inclusive in isValidQuestionCount.
     */
    private static final int MIN_QUESTIONS = 10;
    private static final int MAX_QUESTIONS = 30;
    /**
     * For example, 10 questions allow 2000 draws before generateUniquePaper gives up.
     */
    private static final int MAX_ATTEMPTS_MULTIPLIER = 200;
    /**
     * Operands are drawn as 1 + nextInt(100), giving 1 to 100 inclusive. pickDivisor also caps its
     * divisors at this value.
     */
    private static final int MAX_OPERAND_VALUE = 100;
    private static final int MIN_OPERAND_VALUE = 1;

    /**
     * The outer loop runs one login session per pass. In the inner loop, -1 returns to login,
     * while end of input returns from main.
     */
    public static void main(String[] args) {
        initAccounts();
        Scanner scanner = new Scanner(System.in, StandardCharsets.UTF_8.name());

        while (true) {
            Account account = loginLoop(scanner);
            if (account == null) return;
            // The switched level is local to the session, so the next login starts again at the
            // account's own level.
            Level currentLevel = account.level;
            System.out.println("当前选择为" + currentLevel + "出题");
            System.out.println("准备生成" + currentLevel + "数学题目，请输入生成题目数量（输入-1将退出当前用户，重新登录）");

            while (true) {
                String line = readLineTrim(scanner);
                if (line == null) return;
                // The prefix is checked before integer parsing, so "切换为初中" is not reported as a
                // bad number. The target is trimmed, so "切换为 高中" also works.
                if (line.startsWith("切换为")) {
                    String target = line.substring("切换为".length()).trim();
                    Level newLevel = parseLevel(target);
                    if (newLevel == null) {
                        System.out.println("请输入小学、初中和高中三个选项中的一个");
                        continue;
                    }
                    currentLevel = newLevel;
                    System.out.println("准备生成" + currentLevel + "数学题目，请输入生成题目数量（输入-1将退出当前用户，重新登录）");
                    continue;
                }

                int n;
                try {
                    n = Integer.parseInt(line);
                } catch (NumberFormatException e) {
                    System.out.println("请输入" + MIN_QUESTIONS + "-" + MAX_QUESTIONS + "之间的整数，或-1退出登录，或输入‘切换为XX’");
                    continue;
                }

                if (n == -1) break;
                if (!isValidQuestionCount(n)) {
                    System.out.println("题目数量应为" + MIN_QUESTIONS + "-" + MAX_QUESTIONS + "之间（含），或-1退出登录");
                    continue;
                }

                // History is reloaded on each request, so the paper saved on the previous pass
                // already counts.
                Set<String> history = loadHistoryQuestions(account.username);
                List<String> paper = generateUniquePaper(currentLevel, n, history);
                // On a save failure the message is printed, the paper is not retried, and the loop
                // asks for the next count.
                try {
                    File saved = savePaper(account.username, paper);
                    System.out.println("已生成并保存：" + saved.getAbsolutePath());
                } catch (IOException e) {
                    System.out.println("保存失败：" + e.getMessage());
                }
            }
        }
    }

    private static void initAccounts() {
        USER_MAP.put("张三1", new Account("张三1", "123", Level.小学));
        USER_MAP.put("张三2", new Account("张三2", "123", Level.小学));
        USER_MAP.put("张三3", new Account("张三3", "123", Level.小学));
        USER_MAP.put("李四1", new Account("李四1", "123", Level.初中));
        USER_MAP.put("李四2", new Account("李四2", "123", Level.初中));
        USER_MAP.put("李四3", new Account("李四3", "123", Level.初中));
        USER_MAP.put("王五1", new Account("王五1", "123", Level.高中));
        USER_MAP.put("王五2", new Account("王五2", "123", Level.高中));
        USER_MAP.put("王五3", new Account("王五3", "123", Level.高中));
    }

    /**
     * Returns null on end of input or "-1", which main treats as a full exit. The line is already
     * trimmed, so splitting on whitespace runs gives two parts for "张三1 123". An unknown user and
     * a wrong password get the same message.
     */
    private static Account loginLoop(Scanner scanner) {
        System.out.println("请输入用户名和密码（用空格分隔），或输入-1退出：");
        while (true) {
            String line = readLineTrim(scanner);
            if (line == null) return null;
            if ("-1".equals(line)) return null;
            String[] parts = line.split("\\s+");
            if (parts.length != 2) {
                System.out.println("请输入正确的用户名、密码，或输入-1退出");
                continue;
            }
            String username = parts[0];
            String password = parts[1];
            Account acc = USER_MAP.get(username);
            if (acc != null && Objects.equals(acc.password, password)) return acc;
            System.out.println("请输入正确的用户名、密码，或输入-1退出");
        }
    }

    /**
     * A null return means no line remains, and every caller ends on it.
     */
    private static String readLineTrim(Scanner scanner) {
        if (!scanner.hasNextLine()) return null;
        String s = scanner.nextLine();
        return s == null ? null : s.trim();
    }

    /**
     * Returns null for anything but an exact constant name, and the caller then reprompts.
     */
    private static Level parseLevel(String s) {
        for (Level l : Level.values()) if (l.name().equals(s)) return l;
        return null;
    }

    private static boolean isValidQuestionCount(int n) { return n >= MIN_QUESTIONS && n <= MAX_QUESTIONS; }

    /**
     * The LinkedHashSet keeps the draw order and drops repeats within the paper, while history
     * drops questions from earlier files. The loop ends once n are collected or attempts run out,
     * so the list can be shorter than n.
     */
    private static List<String> generateUniquePaper(Level level, int n, Set<String> history) {
        Set<String> set = new LinkedHashSet<>();
        int attempts = 0;
        int maxAttempts = n * MAX_ATTEMPTS_MULTIPLIER;
        while (set.size() < n && attempts < maxAttempts) {
            String q = generateQuestion(level);
            attempts++;
            if (!history.contains(q) && !set.contains(q)) set.add(q);
        }
        if (set.size() < n) {
            System.out.println("注意：因去重限制，仅生成" + set.size() + "题");
        }
        return new ArrayList<>(set);
    }

    /**
     * Filled by the static block below; generateQuestion falls back to the 小学 generator when a
     * level has no entry.
     */
    private static final Map<Level, QuestionGenerator> GENERATOR_MAP = new EnumMap<>(Level.class);

    static {
        GENERATOR_MAP.put(Level.小学, new PrimaryQuestionGenerator());
        GENERATOR_MAP.put(Level.初中, new JuniorQuestionGenerator());
        GENERATOR_MAP.put(Level.高中, new SeniorQuestionGenerator());
    }

    private static String generateQuestion(Level level) {
        QuestionGenerator qg = GENERATOR_MAP.get(level);
        if (qg == null) qg = GENERATOR_MAP.get(Level.小学);
        return qg.generate();
    }

    /**
     * Operator tokens carry their own spaces, so plain concatenation of "3", " + ", "4" yields "3
     * + 4 =".
     */
    private static String buildExpression(List<String> tokens) {
        StringBuilder sb = new StringBuilder();
        for (String tk : tokens) sb.append(tk);
        return sb.append(" =").toString();
    }

    /**
     * The operand count is uniform in [minOperands, maxOperands]; for 2 to 5 it is 2 + nextInt(4).
     * The returned list alternates operand and operator, so operands sit at even indexes, which
     * the ensure methods rely on.
     */
    private static List<String> generateBaseExpression(int minOperands, int maxOperands, String operatorCandidates) {
        int operands = minOperands + RANDOM.nextInt(maxOperands - minOperands + 1);
        List<String> tokens = new ArrayList<>();
        int first = MIN_OPERAND_VALUE + RANDOM.nextInt(MAX_OPERAND_VALUE);
        tokens.add(String.valueOf(first));
        for (int i = 1; i < operands; i++) {
            char op = pickOperator(operatorCandidates);
            int a = MIN_OPERAND_VALUE + RANDOM.nextInt(MAX_OPERAND_VALUE);
            if (op == '/') {
                // divide evenly by choosing a divisor of the previous number
                int prev = extractLastPureNumber(tokens);
                // For a previous operand of 12 the divisor is one of 1, 2, 3, 4, 6 or 12. The
                // guard skips this when extractLastPureNumber finds no number and returns -1.
                if (prev > 0) a = pickDivisor(prev);
            }
            tokens.add(" " + op + " ");
            tokens.add(String.valueOf(a));
        }
        return tokens;
    }

    /**
     * Uses 2 to 5 operands and never subtraction.
     */
    static class PrimaryQuestionGenerator implements QuestionGenerator {
        public String generate() {
            List<String> tokens = generateBaseExpression(2, 5, "+*/");
            maybeInsertParentheses(tokens);
            return buildExpression(tokens);
        }
    }

    /**
     * Adds a square or a root to one operand before any parentheses are added.
     */
    static class JuniorQuestionGenerator implements QuestionGenerator {
        public String generate() {
            List<String> tokens = generateBaseExpression(2, 5, "+-*/");
            // Must run before maybeInsertParentheses, because it finds operands by even index, and
            // a "(" would shift them.
            ensureJuniorFeature(tokens);
            maybeInsertParentheses(tokens);
            return buildExpression(tokens);
        }
    }

    /**
     * Uses at least three operands and adds a sin, cos or tan to one of them.
     */
    static class SeniorQuestionGenerator implements QuestionGenerator {
        public String generate() {
            List<String> tokens = generateBaseExpression(3, 5, "+-*/");
            ensureSeniorFeature(tokens);
            maybeInsertParentheses(tokens);
            return buildExpression(tokens);
        }
    }

    private static char pickOperator(String candidates) { return candidates.charAt(RANDOM.nextInt(candidates.length())); }

    /**
     * Finds divisors by trial division up to min(value, 100); for 100 the list is 1, 2, 4, 5, 10,
     * 20, 25, 50 and 100. The list is never empty because 1 divides everything, and 0 returns 1
     * directly.
     */
    private static int pickDivisor(int value) {
        int absVal = Math.abs(value); if (absVal == 0) return 1;
        List<Integer> divisors = new ArrayList<>();
        for (int d = 1; d <= Math.min(absVal, MAX_OPERAND_VALUE); d++) if (absVal % d == 0) divisors.add(d);
        return divisors.get(RANDOM.nextInt(divisors.size()));
    }

    private static void maybeInsertParentheses(List<String> tokens) {
        // Makes zero, one or two wraps, and each wrap recomputes the operand positions.
        int parenCount = RANDOM.nextInt(3);
        for (int k = 0; k < parenCount; k++) {
            // Operands are the tokens that are neither operators (" + ") nor parentheses, so an
            // earlier wrap does not shift them.
            List<Integer> operandIndexes = new ArrayList<>();
            // Operator tokens are the only ones starting with a space. Changed operands such as
            // "√(7)" or "sin(30)" still count as operands.
            for (int i = 0; i < tokens.size(); i++) if (!tokens.get(i).startsWith(" ") && !"(".equals(tokens.get(i)) && !")".equals(tokens.get(i))) operandIndexes.add(i);
            // A two-operand expression, which only primary and junior questions can have, never
            // gets parentheses.
            int terms = operandIndexes.size(); if (terms < 3) break;
            int leftIndex = 0, rightIndex = 0;
            for (int t = 0; t < 10; t++) {
                // li is in [0, terms-2] and ri in [li+1, terms-1]. A span of three or more
                // operands means ri - li >= 2. After ten misses the last pair is used as it is.
                int li = RANDOM.nextInt(terms - 1);
                int ri = li + 1 + RANDOM.nextInt(terms - li - 1);
                leftIndex = operandIndexes.get(li); rightIndex = operandIndexes.get(ri); if (ri - li >= 2) break;
            }
            // The "(" shifts the right operand from rightIndex to rightIndex+1, so ")" goes at
            // rightIndex+2. With three operands and no parentheses yet the only accepted pair is
            // 0 and 4, giving "(", 3, " + ", 4, " * ", 5, ")".
            tokens.add(leftIndex, "(");
            tokens.add(rightIndex + 2, ")");
        }
    }

    /**
     * Scans backward for a token made only of digits; trimmed operators such as "+" fail the
     * match. Returns -1 if there is none. In generateBaseExpression this is the preceding operand,
     * since nothing has been changed yet.
     */
    private static int extractLastPureNumber(List<String> tokens) {
        for (int i = tokens.size() - 1; i >= 0; i--) {
            String tk = tokens.get(i).trim();
            if (tk.matches("\\d+")) return Integer.parseInt(tk);
        }
        return -1;
    }

    /**
     * Picks one even index, which is an operand while the tokens still alternate, and rewrites "7"
     * as "7^2" or "√(7)" on a coin flip.
     */
    private static void ensureJuniorFeature(List<String> tokens) {
        boolean found = false;
        for (String tk : tokens) if (tk.contains("^2") || tk.contains("√")) { found = true; break; }
        if (!found) {
            List<Integer> operandIndexes = new ArrayList<>();
            for (int i = 0; i < tokens.size(); i += 2) operandIndexes.add(i);
            if (operandIndexes.isEmpty()) return;
            int idx = operandIndexes.get(RANDOM.nextInt(operandIndexes.size()));
            String val = tokens.get(idx).trim();
            if (RANDOM.nextBoolean()) tokens.set(idx, val + "^2"); else tokens.set(idx, "√(" + val + ")");
        }
    }

    /**
     * Works like ensureJuniorFeature but wraps the operand in one of three functions, each chosen
     * with probability one in three, so "30" can become "tan(30)".
     */
    private static void ensureSeniorFeature(List<String> tokens) {
        boolean found = false;
        for (String tk : tokens) if (tk.contains("sin") || tk.contains("cos") || tk.contains("tan")) { found = true; break; }
        if (!found) {
            List<Integer> operandIndexes = new ArrayList<>();
            for (int i = 0; i < tokens.size(); i += 2) operandIndexes.add(i);
            if (operandIndexes.isEmpty()) return;
            int idx = operandIndexes.get(RANDOM.nextInt(operandIndexes.size()));
            String val = tokens.get(idx).trim();
            String func;
            switch (RANDOM.nextInt(3)) {
                case 0: func = "sin"; break;
                case 1: func = "cos"; break;
                default: func = "tan"; break;
            }
            tokens.set(idx, func + "(" + val + ")");
        }
    }

    /**
     * A missing folder or a failed directory listing gives an empty set. A file that cannot be
     * read is skipped without a message.
     */
    private static Set<String> loadHistoryQuestions(String username) {
        Set<String> set = new HashSet<>();
        File folder = new File(OUTPUT_ROOT, username);
        if (!folder.exists() || !folder.isDirectory()) return set;
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".txt"));
        if (files == null) return set;
        for (File f : files) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
                String line; while ((line = br.readLine()) != null) {
                    String trimmed = line.trim(); if (trimmed.isEmpty()) continue;
                    // strip the "N." numbering prefix
                    int dot = trimmed.indexOf('.');
                    // Lines without a dot, or starting with one, are ignored. Otherwise the text
                    // after the first dot is kept, so "3. 5 + 6 =" yields "5 + 6 =", exactly as
                    // generated.
                    if (dot > 0) {
                        String question = trimmed.substring(dot + 1).trim();
                        if (!question.isEmpty()) set.add(question);
                    }
                }
            } catch (IOException ignored) {}
        }
        return set;
    }

    private static File savePaper(String username, List<String> questions) throws IOException {
        File folder = new File(OUTPUT_ROOT, username);
        // Throws when the folder is absent and cannot be created; main reports this and keeps
        // running.
        if (!folder.exists() && !folder.mkdirs()) throw new IOException("无法创建目录：" + folder.getAbsolutePath());
        // The ".txt" suffix is what loadHistoryQuestions filters on. The name uses unpadded fields
        // at one-second resolution, so a save waits until the current second's name is free and
        // never replaces an earlier paper.
        File out;
        while ((out = new File(folder, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-M-d-H-m-s")) + ".txt")).exists()) {
            try { Thread.sleep(100); } catch (InterruptedException e) { throw new IOException(e); }
        }
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(out, StandardCharsets.UTF_8))) {
            // Each question is written as "number. question" followed by a blank line. The loader
            // skips the blank lines and strips the prefix back off.
            for (int i = 0; i < questions.size(); i++) { bw.write((i + 1) + ". " + questions.get(i)); bw.newLine(); bw.newLine(); }
        }
        return out;
    }
}
