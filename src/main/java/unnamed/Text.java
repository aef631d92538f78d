package unnamed;

/**
 * Help pages of the in-game menu, drawn 20 pixels apart from y 10, at most 18 glyphs a line.
 */
public final class Text {
   public static String[][] pages = {
      {
         "操作说明",
         "方向键：行走或移动手形",
         "5键或中键：对话、调查、确认",
         "#键：打开或关闭线索卡片",
         "左软键：打开菜单",
         "右软键：返回或离开"
      },
      {
         "游戏说明",
         "走访县城，与人交谈，",
         "勘察现场，找到线索卡片。",
         "把有联系的卡片合成，",
         "证据齐备后升堂审案。",
         "堂上出示正确的证据，",
         "三次出错便要退堂。"
      }
   };
}
