/*
 * Converts English game text to Chinese in two passes. tran first swaps the whole string for its
 * lookupTable entry when one exists, then runs a fixed chain of literal, case-sensitive
 * String.replace calls over that text. Each replace sees the output of the one before it, so
 * longer phrases are listed ahead of the shorter words they contain. The static result field is
 * shared by all calls and is rewritten by each one.
 */
package com.ixderex.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

// Translates known English game texts into Chinese, using the lookup table first
// and then replacing the known phrases inside the text.
public class Translate {
    /**
     * Keys are whole input strings. On a hit the mapped value replaces the text, and the phrase
     * chain below still runs over that mapped value.
     */
    static Map<String, String> lookupTable= new HashMap();
    static String result;

    /**
     * Returns the text with every listed phrase replaced at each place it occurs; text containing
     * no known phrase comes back unchanged. The name must not be null unless the table maps a null
     * key, since contains is called on the looked-up value.
     */
    public static String tran(String name) {
        result = lookupTable.get(name);
        // A missing key falls back to the input itself, so unmapped text still goes through the
        // phrase chain.
        if (result==null){
            result= name;
        }
        // Writes the untranslated form of this one message to the Android log under the myLog tag
        // before it is rewritten.
        if(result.contains("Enjoy your new motorcycle")){
            Log.i("myLog", result);
        }

        // The phrase replacements work on a copy, so the static field keeps the looked-up text.
        String translated = result;
        translated=translated.replace("have been added to your balance", "已经加到你的存款中");
        translated=translated.replace("Select a category to customize from the lower menu bar", "从下面的菜单栏中选择要改装的类别");
        translated=translated.replace("Use the camera icon to switch views","使用相机图标来切换视图");
        // The full sentence is replaced before its closing clause on the next line, so that clause
        // is only caught on its own when it appears without the opening words.
        translated=translated.replace("Enjoy your new motorcycle, and keep safe. Don't forget to customize it if you want it to stand out","好好享受你的新摩托车，注意安全。如果你想让它脱颖而出，不要忘记定制它");
        translated=translated.replace("Don't forget to customize it if you want it to stand out","如果你想让它脱颖而出，不要忘记定制它");
        translated=translated.replace("Cars ignore you, no warnings just like in real life. Only the longest special runs count, but they are worth it. Just don't crash :)","汽车无视你，没有警告，就像在现实生活中一样。只有最长的特别跑才算数，但它们是值得的。只是不要崩溃:)");
        translated=translated.replace("Speed sensitive steering. Cars are a bit hit and miss, but at least they try. Late warning for wheelies. High speed and long wheelie scores accumulate, but if you crash during one it doesn't count.","速度敏感的转向。汽车是有点碰运气，但至少他们尝试了。对轮椅的迟到警告。高速和长轮数的分数会累积，但如果你在一次中撞车，那就不算数。");
        translated=translated.replace("Cars will try to avoid you and you get early warnings when a wheelie is too high. Everything you do translates to points and cash. Low multipliers.","汽车会试图避开你，当轮压过高时，你会得到早期警告。你所做的每一件事都会转化成积分和钞票。低的乘数。");

        // These rewrite the fragments around a number the game inserts. For example, "You need an
        // extra 500 cash for this upgrade" becomes "你需要额外的 500 钞票来升级" after the "You need an
        // extra" and "cash for this upgrade" replacements.
        translated=translated.replace("Do you want to buy this motorcycle for","确定购买这辆摩托车花费");
        translated=translated.replace("NEW DISTANCE RECORD","新创记录");
        translated=translated.replace("You need an extra", "你需要额外的");
        translated=translated.replace("cash for this upgrade", "钞票来升级");
        translated=translated.replace("to buy this motorcycle", "来购买这辆车");
        translated=translated.replace("Do you want to buy some cash now?", "去购买一些钞票？");
        translated=translated.replace("Acceleration", "加速");
        // Compound labels come before their parts. "Top Speed" is replaced here, ahead of the
        // plain "Speed" further down, so it becomes "最高速度" rather than "Top 速度".
        translated=translated.replace("Top Speed", "最高速度");
        translated=translated.replace("Handling", "操控");
        translated=translated.replace("Permanent", "永久的获取");
        translated=translated.replace("Double","双倍");
        translated=translated.replace("Brakes","制动");
        translated=translated.replace("Run in","耐久");
        translated=translated.replace("Speed","速度");
        translated=translated.replace("Score","分数");
        translated=translated.replace("Cash","钞票");
        translated=translated.replace("Day 1","第1天");
        translated=translated.replace("Day 2", "第2天");
        translated=translated.replace("Day 3", "第3天");
        translated=translated.replace("Day 4", "第4天");
        translated=translated.replace("Day 5", "第5天");
        translated=translated.replace("Day 6", "第6天");
        translated=translated.replace("Day 7", "第7天");
        translated=translated.replace("Ride", "骑行");
        translated=translated.replace("Throttle", "手刹");
        // Replacing with an empty string deletes the word entirely; several promotional lines
        // further down are removed the same way.
        translated=translated.replace("Lock", "");
        translated=translated.replace("Cost", "费用");
        translated=translated.replace("Mechanical", "机械");
        translated=translated.replace("Engine", "引擎");
        translated=translated.replace("ShowRoom", "车库");
        translated=translated.replace("Seriously?","");
        translated=translated.replace("Giving Up already?","确定退出游戏？");
        translated=translated.replace("Forks","前叉");
        translated=translated.replace("Front Brake","前刹");
        // Prices are matched exactly as written, with a comma or a period as the decimal mark and
        // a space before the euro sign.
        translated=translated.replace("24,99 €", "25.00 元");
        translated=translated.replace("14.99 €", "15.00 元");
        translated=translated.replace("2.99 €", "3.00 元");
        translated=translated.replace("5,49 €", "6.00 元");
        translated=translated.replace("3.99 €", "4.00元");
        translated=translated.replace("Cafe Racer", "超速狂飙");
        // Full model names are mapped here as a unit, before the separate make and model parts
        // below. Those later entries catch the parts when they appear apart.
        translated=translated.replace("Athena FN 125", "杜凯迪 蓝图");
        translated=translated.replace("Athena FSX 250", "杜凯迪 骇客");
        translated=translated.replace("Caprica LZ 400", "阿弗亚 卡普");
        translated=translated.replace("MNP GR500", "古兹 V7");
        translated=translated.replace("Tsili E80", "亚马哈 R6");
        translated=translated.replace("Helena 750GT", "亚马哈 暴龙");
        translated=translated.replace("Imba CD 750", "哈雷特 硬汉");
        translated=translated.replace("extreme mode", "极难模式");
        translated=translated.replace("Game Mode", "游戏地图");
        translated=translated.replace("difficulty", "难度");
        translated=translated.replace("Credits", "激励");
        translated=translated.replace("Athena", "杜凯迪");
        translated=translated.replace("FN 125", "蓝图");
        translated=translated.replace("FSX 250", "骇客");
        translated=translated.replace("Caprica", "阿弗亚");
        translated=translated.replace("LZ 400", "卡普");
        translated=translated.replace("MNP", "古兹");
        translated=translated.replace("GR500", "V7");
        translated=translated.replace("Tsili", "亚马哈");
        translated=translated.replace("E80", "R6");
        translated=translated.replace("Helena", "亚马哈");
        translated=translated.replace("750GT", "暴龙");
        translated=translated.replace("Imba", "哈雷特");
        translated=translated.replace("CD 750", "硬汉");
        translated=translated.replace("Extreme", "极难");
        translated=translated.replace("Mode", "模式");
        translated=translated.replace("Difficulty", "难度");
        translated=translated.replace("Toddler", "初级");
        translated=translated.replace("Free", "自由");
        translated=translated.replace("HIGH SPEED","超速");
        translated=translated.replace("Time Left", "倒计时");
        translated=translated.replace("Multiplier has been activated","已激活");
        translated=translated.replace("Did you know four Penguin species are endangered? Lots of pigs around though","");
        translated=translated.replace("NEED A BREAK?", "");
        translated=translated.replace("WATCH TV", "");
        translated=translated.replace("FOR FREE CASH", "");
        // Because replace is case-sensitive, each capitalisation of this phrase needs its own
        // entry.
        translated=translated.replace("Close call", "好险");
        translated=translated.replace("CLOSE CALL", "好险");
        translated=translated.replace("Close Call", "好险");
        translated=translated.replace("close call", "好险");


        return translated;

    }
}
