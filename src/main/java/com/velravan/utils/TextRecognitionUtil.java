/*
 * Normalises device-command text: it turns non-alphanumeric characters into spaces, splits digit
 * runs from the word before them, turns runs of English number words into digits, and removes
 * command keywords or asterisk-masked words. getDeviceNames chains the first three steps and
 * returns every stage, so a caller gets the same name in several forms. The two public keyword
 * lists are shared static state merged by getKeyWords, which feeds both the single-pass exclusion
 * and the recursive combination search, whose results are sorted by decreasing length.
 */
package com.velravan.utils;

import android.support.annotation.NonNull;
import android.support.v4.util.ArraySet;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class TextRecognitionUtil {
    /**
     * Vocabulary for number phrases: it builds the regex alternation in replaceWordsIntoNumbers
     * and gates convertWordIntoNumber, which rejects any word not listed. The regex has no
     * case-insensitive flag, so only lowercase words match there.
     */
    private static List<String> allowedNumericStrings = Arrays.asList(
            "zero", "one", "two", "three", "four", "five", "six", "seven", "eight",
            "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen",
            "sixteen", "seventeen", "eighteen", "nineteen", "twenty", "thirty", "forty",
            "fifty", "sixty", "seventy", "eighty", "ninety", "hundred", "thousand", "million",
            "billion", "trillion");

    /**
     * Merged after onOffKeyWords by getKeyWords and matched only as whole words by the exclusion
     * methods.
     */
    public static List<String> allSwitchesKeyWords = Arrays.asList("all", "everything", "switches", "lights");
    /**
     * Holds "of" as well as "off", so both are removed as whole words.
     */
    public static List<String> onOffKeyWords = Arrays.asList("on", "off","of", "turn", "switch");
    private TextRecognitionUtil() {
    }

    /**
     * Returns four forms in order: the raw name, symbols turned into single spaces, a space added
     * before digit runs, and number words converted. For "Lamp-twenty1" these are "Lamp-twenty1",
     * "Lamp twenty1", "Lamp twenty 1" and "Lamp 20 1".
     */
    public static List<String> getDeviceNames(String name) {
        String noSpecialSimbols = removeSpecialSimbols(name);
        String decoupledDigits = decoupleDigitsFromWords(noSpecialSimbols);
        String noWordNumbers = replaceWordsIntoNumbers(decoupledDigits);
        return Arrays.asList(name, noSpecialSimbols, decoupledDigits, noWordNumbers);
    }

    public static String removeSpecialSimbols(String string) {
        // Every character outside ASCII letters and digits, accented letters included, becomes a
        // space; normalizeSpace then trims and collapses the runs, so "Hall_Light!" gives "Hall
        // Light".
        String result = string.replaceAll("[^a-zA-Z0-9]", " ");
        return StringUtils.normalizeSpace(result);
    }

    /**
     * Inserts a space before each digit run that directly follows a non-space character, so
     * "kitchen2" becomes "kitchen 2"; a run at index 0 is left alone.
     */
    public static String decoupleDigitsFromWords(String string) {
        List<Integer> indexes = new ArrayList<>();
        Pattern p = Pattern.compile("[0-9]+");
        Matcher m = p.matcher(string);
        // Only the start of each maximal digit run is recorded, so "a12" yields one index and one
        // inserted space.
        while (m.find()) {
            indexes.add(m.start());
        }

        String result = String.valueOf(string);
        // Inserting from the last index backwards keeps the earlier indexes valid, since each
        // insertion shifts only later characters; for the same reason the check on the unmodified
        // input sees the same character as result at that index.
        for (int i = indexes.size() - 1; i >= 0; i--) {
            int index = indexes.get(i);
            if (index > 0 && string.toCharArray()[index - 1] != ' ') {
                result = result.substring(0, index) + " " + result.substring(index, result.length());
            }
        }
        return result;
    }

    public static String replaceWordsIntoNumbers(String string) {
        String result = String.valueOf(string);
        // Each alternative allows one optional trailing whitespace and the group repeats, so
        // consecutive words such as "one hundred five" form one match; trim drops the last word's
        // trailing space.
        Pattern p = Pattern.compile("\\b(" + StringUtils.join(allowedNumericStrings, "\\s?|") + ")+\\b");
        Matcher m = p.matcher(string);
        // Matches come from the original string while replacements go into result, so a phrase
        // seen twice is already gone from result on its second match.
        while (m.find()) {
            String wordNumber = m.group().trim();
            // Every whole-word occurrence of the phrase in the result is replaced, so "light
            // twenty one" gives "light 21" and "phone one" gives "phone 1".
            result = result.replaceAll("\\b" + wordNumber + "\\b", convertWordIntoNumber(wordNumber));
        }
        return result;
    }

    /**
     * Keeps the current group in result and flushes it into finalResult at each scale word from
     * thousand up, while hundred multiplies only the current group. For "two thousand three
     * hundred five": 2, then 2000 flushed, then 3, 300, 305, giving "2305". Null or empty input,
     * or any unknown word, gives "".
     */
    private static String convertWordIntoNumber(String input) {
        long result = 0;
        long finalResult = 0;

        if (input != null && input.length() > 0) {
            // Hyphens and " and" become spaces, so "forty-two" and "one hundred and five" split
            // into plain number words.
            input = input.replaceAll("-", " ");
            input = input.toLowerCase().replaceAll(" and", " ");
            String[] splittedParts = input.trim().split("\\s+");

            for (String word : splittedParts) {
                // All words are checked before any arithmetic, so one unknown word makes the whole
                // phrase return "" rather than a partial number.
                if (!allowedNumericStrings.contains(word)) {
                    Log.d(TextRecognitionUtil.class.getSimpleName(), "Invalid word found : " + word);
                    return "";
                }
            }

            for (String str : splittedParts) {
                if (str.equalsIgnoreCase("zero")) {
                    result += 0;
                } else if (str.equalsIgnoreCase("one")) {
                    result += 1;
                } else if (str.equalsIgnoreCase("two")) {
                    result += 2;
                } else if (str.equalsIgnoreCase("three")) {
                    result += 3;
                } else if (str.equalsIgnoreCase("four")) {
                    result += 4;
                } else if (str.equalsIgnoreCase("five")) {
                    result += 5;
                } else if (str.equalsIgnoreCase("six")) {
                    result += 6;
                } else if (str.equalsIgnoreCase("seven")) {
                    result += 7;
                } else if (str.equalsIgnoreCase("eight")) {
                    result += 8;
                } else if (str.equalsIgnoreCase("nine")) {
                    result += 9;
                } else if (str.equalsIgnoreCase("ten")) {
                    result += 10;
                } else if (str.equalsIgnoreCase("eleven")) {
                    result += 11;
                } else if (str.equalsIgnoreCase("twelve")) {
                    result += 12;
                } else if (str.equalsIgnoreCase("thirteen")) {
                    result += 13;
                } else if (str.equalsIgnoreCase("fourteen")) {
                    result += 14;
                } else if (str.equalsIgnoreCase("fifteen")) {
                    result += 15;
                } else if (str.equalsIgnoreCase("sixteen")) {
                    result += 16;
                } else if (str.equalsIgnoreCase("seventeen")) {
                    result += 17;
                } else if (str.equalsIgnoreCase("eighteen")) {
                    result += 18;
                } else if (str.equalsIgnoreCase("nineteen")) {
                    result += 19;
                } else if (str.equalsIgnoreCase("twenty")) {
                    result += 20;
                } else if (str.equalsIgnoreCase("thirty")) {
                    result += 30;
                } else if (str.equalsIgnoreCase("forty")) {
                    result += 40;
                } else if (str.equalsIgnoreCase("fifty")) {
                    result += 50;
                } else if (str.equalsIgnoreCase("sixty")) {
                    result += 60;
                } else if (str.equalsIgnoreCase("seventy")) {
                    result += 70;
                } else if (str.equalsIgnoreCase("eighty")) {
                    result += 80;
                } else if (str.equalsIgnoreCase("ninety")) {
                    result += 90;
                } else if (str.equalsIgnoreCase("hundred")) {
                    result *= 100;
                } else if (str.equalsIgnoreCase("thousand")) {
                    result *= 1000;
                    finalResult += result;
                    result = 0;
                } else if (str.equalsIgnoreCase("million")) {
                    result *= 1000000;
                    finalResult += result;
                    result = 0;
                } else if (str.equalsIgnoreCase("billion")) {
                    // result is a long, so this product is computed in 64-bit arithmetic even
                    // though the constant fits in an int.
                    result *= 1000000000;
                    finalResult += result;
                    result = 0;
                } else if (str.equalsIgnoreCase("trillion")) {
                    result *= 1000000000000L;
                    finalResult += result;
                    result = 0;
                }
            }
            // The last group is never flushed by a scale word, so it is added here; "five" alone
            // gives "5".
            return String.valueOf(finalResult + result);
        }
        return "";
    }

    /**
     * Each match removes one whole-word occurrence from result before spaces are collapsed, so
     * with the default keywords "turn on all lights" becomes "".
     */
    private static String excludeWordsFromString(String string, List<String> stringList) {
        String result = String.valueOf(string);
        Pattern p = Pattern.compile("\\b(" + StringUtils.join(stringList, "|") + ")\\b");
        Matcher m = p.matcher(string);
        while (m.find()) {
            String word = m.group();
            // The matched word goes into the pattern unquoted; the keyword lists shown hold only
            // letters.
            result = result.replaceFirst("\\b" + word + "\\b", "");
        }
        return StringUtils.normalizeSpace(result);
    }

    /**
     * For example, "switch on kitchen light" gives "kitchen light", since "light" is not a keyword
     * but "lights" is.
     */
    public static String excludeAllCommandsFromString(String string) {
        List<String> commands = getKeyWords();
        return excludeWordsFromString(string, commands);
    }

    @NonNull
    private static List<String> getKeyWords() {
        List<String> commands = new ArrayList<>(onOffKeyWords);
        commands.addAll(allSwitchesKeyWords);
        return commands;
    }

    /**
     * Returns the input plus every string reached by removing keywords one whole-word occurrence
     * at a time, by decreasing length: "turn on lamp" yields "turn on lamp", "turn lamp", "on
     * lamp" and "lamp".
     */
    public static List<String> excludeCommandsFromStringWithCombination(String string) {
        ArrayList<String> result =  new ArrayList<>(excludeCommandsFromStringWithCombination(string, getKeyWords(), new ArraySet<String>(Arrays.asList(string))));
        Collections.sort(result, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o2.length() - o1.length();
            }
        });
        return result;
    }

    /**
     * For each keyword present, removes its first whole-word occurrence, stores the normalised
     * string in the shared set and recurses on it twice, once with the full list and once with
     * copyInput. copyInput loses each matched keyword in turn, so later calls in the same loop see
     * a shrinking list. The set stores strings reached by different removal orders once, and
     * recursion ends when no listed keyword remains.
     */
    private static Set<String> excludeCommandsFromStringWithCombination(String string, List<String> keyWords, ArraySet<String> result) {
        List<String> copyInput = new ArrayList<>(keyWords);
        for (String keyWord : keyWords) {
            String replacedString = string.replaceFirst("\\b" + keyWord + "\\b", "");
            if (!replacedString.equals(string)) {
                String normalized = StringUtils.normalizeSpace(replacedString);
                result.add(normalized);

                result.addAll(excludeCommandsFromStringWithCombination(normalized, keyWords, result));

                copyInput.remove(keyWord);
                result.addAll(excludeCommandsFromStringWithCombination(normalized, copyInput, result));
            }
        }
        return result;
    }
    /**
     * Removes each token with one or more asterisks and the word characters around it, so "you
     * a**b there" gives "you there"; a token that starts with an asterisk has no word boundary
     * before it and is kept.
     */
    public static String excludeBadWordsFromString(String string) {
        String result = String.valueOf(string);
        Pattern p = Pattern.compile("\\b\\w*\\*+\\w*");
        Matcher m = p.matcher(string);
        while (m.find()) {
            // Each find on the original string triggers one replaceFirst on result, one removal
            // per masked token.
            result = result.replaceFirst("\\b\\w*\\*+\\w*", "");
        }
        return StringUtils.normalizeSpace(result);
    }
}
