#!/usr/bin/env python3
# -*- coding: utf-8 -*-
"""
Generates the UI resources the game opens at run time into src/main/resources/:

  /font.bin    UI text table (GraphicsUtil.loadStrings format: s16 count + count x writeUTF)
  /*.png       placeholder images (sizes checked against the drawing code)
  /*.mid       silent standard MIDI files (format 0) for the four music tracks

Python 3 standard library only (struct, zlib).

Usage:
  python3 tools/make_ui_resources.py            # write everything, then self-check
  python3 tools/make_ui_resources.py --flat     # every PNG strictly one flat colour
  python3 tools/make_ui_resources.py --check    # only re-check the files already written
  options: --out DIR  (default: <repo>/src/main/resources)
           --src DIR  (default: <repo>/src/main/java, used to collect the text ids the code uses)

All text below was written for this project from what the code does with each id.
Language: Simplified Chinese (the default of the code's three language flags selects the
Simplified-Chinese label arrays, see Actor.scoreLabelsSimplified / HelpScreen.helpTitlesCn).
Line breaks: GameScreen.layoutText and GraphicsUtil.splitSectorText break at '\n' and wrap by
pixel width; there is no other marker character.
"""

import os
import re
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
REPO = os.path.dirname(HERE)

# ---------------------------------------------------------------------------------------------
# 1. UI text table
# ---------------------------------------------------------------------------------------------

STRING_COUNT = 259          # highest id used by the code is 258 (Actor.java getString(258))

T = {}

# --- crawl text after choosing the difficulty (GameEngine.handleMenuSelection, ids 60/61:
#     layoutText(strings[0], 210, 1000)); also the emptyRows marker list {0}, and the
#     unreachable state 14 with promptTextId 0.
T[0] = (
    "近来，恐怖组织“暗蝎”\n"
    "在滨海市接连制造事端：\n"
    "绑架平民、安放炸弹、\n"
    "袭击公共设施，\n"
    "全城人心惶惶。\n"
    "\n"
    "为应对危机，\n"
    "市警察局组建了一支\n"
    "三人特警突击小队，\n"
    "由你担任队长。\n"
    "\n"
    "你们的使命是：\n"
    "解救人质、拆除炸弹、\n"
    "搜集证据，\n"
    "将暗蝎成员绳之以法。\n"
    "\n"
    "按确定键继续"
)
# --- second crawl page (updateScene, emptyRows: strings[192], 210 x 1500); the next confirm
#     opens the level list, whose row 0 is the training level.
T[192] = (
    "作战守则\n"
    "\n"
    "一、人质的安全高于一切，\n"
    "人质伤亡过多即告失败。\n"
    "\n"
    "二、歹徒尽量活捉，\n"
    "他们的口供是摧毁\n"
    "暗蝎的关键。\n"
    "\n"
    "三、队长是小队的核心，\n"
    "队长倒下，行动即告失败。\n"
    "\n"
    "出发之前，建议先到\n"
    "训练场熟悉装备与战术。\n"
    "\n"
    "按确定键进入任务列表"
)

# --- level-list title (last entry of levelRows)
T[1] = "选择任务"

# --- bottom buttons (drawBottomButtons): 2 confirm/OK, 3 cancel, 4 shop "back to level",
#     48 continue (result, briefing, skill cards), 49 continue (cleared box of state 17)
T[2] = "确定"
T[3] = "取消"
T[4] = "返回"
T[48] = "继续"
T[49] = "继续"

# --- start menu rows startMenuRows {6,7,9,8,10,11,12}; drawn in the right half (120 px)
T[6] = "新游戏"
T[7] = "继续游戏"
T[8] = "高分榜"
T[9] = "游戏设置"      # also pause-menu row and title of optionRows
T[10] = "帮助"
T[11] = "关于"
T[12] = "退出游戏"     # also pause-menu row

# --- pause menu selectRows {13,14,9,10,41,15,12}; 14 is also "strings[14] + ':'" on the
#     briefing screen, above the objectives text
T[13] = "返回游戏"
T[14] = "任务目标"
T[15] = "返回主菜单"
T[41] = "重新开始"

# --- options optionRows {19,59,20} title 9; soundRows {16,17} title 19 (also the first-run
#     question); vibrationRows {22,23} title 20 (sets vibrationOn, read as the vibration switch);
#     difficultyRows {60,61} title 59 (difficulty)
T[16] = "开启"
T[17] = "关闭"
T[19] = "声音设置"
T[20] = "振动设置"
T[22] = "开启"
T[23] = "关闭"
T[59] = "难度设置"
T[60] = "普通"
T[61] = "困难"

# --- confirmation boxes (layoutText(…, 230, 50) + drawConfirmDialog, 2 lines)
T[18] = "确定要退出游戏吗？"                              # exit (type 6)
T[42] = "确定要重新开始本关吗？"                          # restart (type 4)
T[43] = "开始新游戏将清除现有进度，\n确定继续吗？"          # overwrite save (showTip)
T[191] = "确定返回主菜单吗？\n本关进度将不会保存。"        # return to title (type 5)

# --- ending crawl after stage 14 (updateResultInput: strings[24], 210 x 1500)
T[24] = (
    "随着暗蝎首领落网，\n"
    "盘踞滨海市多年的\n"
    "恐怖组织终被摧毁。\n"
    "\n"
    "人质全部平安获救，\n"
    "炸弹全部拆除，\n"
    "缴获的证据将把\n"
    "残余成员一网打尽。\n"
    "\n"
    "城市恢复了往日的平静，\n"
    "而特警突击小队的故事\n"
    "还将继续……\n"
    "\n"
    "感谢你的指挥，队长！\n"
    "\n"
    "—— 全剧终 ——"
)

# --- level list rows levelRows {25..40}: row 0 training (stage -1), rows 1..15 stages 0..14.
#     26..40 are also the high-score labels (HelpScreen.buildPage: name + " : " + score,
#     clipped at 204 px) and the level name on the briefing screen.
T[25] = "新兵训练"
LEVEL_NAMES = ["地铁危机", "商场劫持", "港口仓库", "废弃工厂", "领馆营救",
               "化工陷阱", "医院突袭", "电视台", "机场劫机", "体育馆",
               "大坝危机", "海上游轮", "酒店密会", "山区基地", "暗蝎总部"]
for _i, _n in enumerate(LEVEL_NAMES):
    T[26 + _i] = "任务%d %s" % (_i + 1, _n)

# --- screen titles (drawTitleBar, centre plate 108 px)
T[44] = "任务简报"      # briefing (state 15)
T[151] = "任务结算"     # result screen (state 9)
T[225] = "技能升级"     # skill cards (state 13)

# --- in-level floating labels (showFloatingText / showMessage: one line, no '\n')
T[50] = "目标达成！"            # all goals met (checkSuccess)
T[54] = "获得证据！"            # evidence picked up (type 33 state 0)
T[156] = "生命值已恢复！"       # med-kit (type 33 state 1)
T[165] = "触发绊线！"           # tripwire hit (-50 HP, explosion)
T[166] = "炸药已安放！"         # breaching charge placed (door pad, right slot)
T[167] = "狙击手击毙歹徒！"     # bomb carrier taken out (carrier countdown)
T[193] = "任务失败！"           # too many hostages lost (checkHostagesLost) AND key target killed
T[194] = "救命啊！"             # an enemy targets a captive hostage
T[237] = "机关已破解！"         # pipe mini-game solved (disarmTripwire)
T[242] = "时间到，破解失败！"   # pipe mini-game time up (PipeBoard.step)
T[243] = "人质遇难！"           # hostage killed
T[244] = "陷阱已解除！"         # type-12 trap switched off by walking into it
T[257] = "队员前进！"           # double-tap a direction: followers run ahead
T[258] = "队员已就位！"         # followers arrived (runAhead)

# --- enemy shouts when they open fire (Actor: textStrings[123 + random(4)])
T[123] = "什么人？！"
T[124] = "有警察！"
T[125] = "站住！"
T[126] = "开火！"

# --- hostage freed (Actor: textStrings[127 + random(5)])
T[127] = "谢谢你们！"
T[128] = "得救了！"
T[129] = "快带我出去！"
T[130] = "太好了！"
T[131] = "我跟你们走！"

# --- timed alert with portrait z2 and buttons 2/3 (Actor.raiseCarrierAlarm: layoutText(…,120,4
#     lines)); raised when a bomb-carrying terrorist comes near. 32 = confirm, 64 = cancel
T[132] = "发现身绑炸弹\n的歹徒！\n命令狙击手\n开枪吗？"

# --- failure texts: 58 generic (state 17 box, 210 x 80), 157 leader dead (under /m.png, 230 x 3
#     lines); buttons 147 retry (32) and 148 leave to the level list (64)
T[58] = "任务失败！\n\n未能完成任务目标。\n重新部署，再试一次吧！"
T[157] = "队长阵亡，行动失败！"
T[147] = "重试"
T[148] = "放弃"

# --- level cleared box (type 1, portrait z1, layoutText(…, 80, 3 lines)); 150 is also
#     drawString'ed on one line in the (unreachable) levelOutcome==1 branch of state 17
T[150] = "任务完成\n干得漂亮"

# --- supply shop (state 11). Names shopNameIds {137,138,139,141,140} per item 0..4 (drawn
#     in a 4-character column), descriptions shopDescriptionIds {142,143,144,146,145} (ticker 190 px).
#     Item 0 full heal (100), 1 +1 flash-bang (60, this run only), 2 +1 taser charge (40, this
#     run only), 3 magazine +2 up to 15 (60, saved), 4 Actor.lifeCount +1 up to 3 (150, saved;
#     its only consumer under the candidate reading is the leader's damage bonus)
T[137] = "医疗包"
T[138] = "闪光弹"
T[139] = "电击充能"
T[140] = "穿甲弹"
T[141] = "扩容弹匣"
T[142] = "为全体队员恢复全部生命值。"
T[143] = "闪光弹+1，仅限本次任务使用。"
T[144] = "电击支援次数+1，仅限本次任务使用。"
T[145] = "强化弹头，提升队长的射击伤害。最多升级3次，永久有效。"
T[146] = "队长弹匣容量+2发，最多15发，永久有效。"
T[149] = "确定购买此物品吗？"        # purchase confirm (one drawString line in a 200 px box)
T[223] = "资金不足或已达上限！"      # cannot buy (one drawString line)
T[224] = "购买"                      # left button
T[241] = "资金："                    # + balance, top-left

# --- skill cards (state 13): 68 + points; card 0 bars 0/1 = team move speed / reload speed
#     (70/71); cards 1..3 (leader, member 1, member 2) bars = hit chance / HP (73/74);
#     77 = leaving with unspent points (layoutText 180 x 3 lines, buttons 2/3)
T[68] = "技能点："
T[70] = "移动速度"
T[71] = "换弹速度"
T[73] = "射击精度"
T[74] = "生命上限"
T[77] = "还有未分配的技能点，\n确定要离开吗？"

# --- mini-game results (floating labels): first aid 152 won / 153 lost (152+result-1),
#     defuse 154 won / 155 lost; start prompts 161 (first aid), 164 (watch), 160 (enter)
T[152] = "急救成功！"
T[153] = "急救失败！"
T[154] = "拆弹成功！"
T[155] = "拆弹失败！"
T[160] = "请输入密码！"
T[161] = "开始急救！"
T[164] = "注意记住密码！"

# --- mini-game instruction boxes (layoutText width 170, 5 lines visible, up/down scroll)
# first aid (Actor → mode 0): arrows steer the ever-moving cursor, 5/FIRE treats, wounds+2
# tries, 30 s
T[159] = ("急救\n"
          "准星会不停移动，用方向键改变它的移动方向，对准红色伤口时按5键处理。"
          "处理次数有限，须在30秒内处理完全部伤口！")
# defuse (Actor → mode 1): the keypad replays a code, then keys 1,2,3,4 enter it; 30 s
T[158] = ("拆弹\n"
          "仔细观察键盘上按键亮起的顺序，然后用1、2、3、4键按相同顺序输入密码。"
          "输错或超时，炸弹将会爆炸！")
# pipe puzzle (startPipeGame → PipeBoard): arrows move the cursor, 5/FIRE rotates, join the
# left inlet to the right edge; 15 s
T[199] = ("破解机关\n"
          "用方向键移动光标，按5键旋转管道，把左侧的入口与右侧的出口连通。"
          "限时15秒！")

# --- loading label, help header, about header, high-score total
T[201] = "载入中，请稍候……"
T[203] = "游戏帮助"
T[206] = "关于游戏"
T[222] = "总分 : "

# --- help pages (state 3): headings helpHeadingIds {62,63,64,200} at x 10, bodies 195+page
#     (layoutText 210 x 250, up/down scroll, left/right flip)
T[62] = "基本操作"
T[63] = "小队指挥"
T[64] = "特殊行动"
T[200] = "任务须知"
T[195] = ("方向键/2468：移动\n"
          "1379：斜向移动\n"
          "5键/确认键：射击\n"
          "*键：全队换弹\n"
          "#键：投掷闪光弹\n"
          "0键：电击支援\n"
          "左软键：暂停菜单\n"
          "右软键：小队指令\n"
          "\n"
          "菜单中：上下键选择，\n"
          "左软键或5键确认，\n"
          "右软键返回。")
T[196] = ("按右软键打开指令面板，\n"
          "方向键选择，5键执行，\n"
          "再按右软键关闭。\n"
          "上：补给商店\n"
          "下：投掷闪光弹\n"
          "左：电击支援\n"
          "右：切换防御阵型\n"
          "\n"
          "连按两次同一方向键，\n"
          "可命令队员向该方向推进。")
T[197] = ("闪光弹：按#键瞄准，\n"
          "左右键调整方向，\n"
          "红色力度线摆到合适\n"
          "长度时按5键投出。\n"
          "\n"
          "活捉：靠近被震慑或\n"
          "投降的歹徒，进度圈满\n"
          "即可将其活捉。\n"
          "\n"
          "电击：歹徒锁定队长时，\n"
          "按0键让1号队员将其电倒。\n"
          "\n"
          "门：走到门前打开指令，\n"
          "上开门，下开门并投弹，\n"
          "左侦察门后，右安放炸药。")
T[198] = ("走近人质即可解救，\n"
          "人质会跟随小队撤离，\n"
          "开火时注意别误伤。\n"
          "\n"
          "走过证据或医疗包可拾取。\n"
          "\n"
          "队员倒地时走近可急救，\n"
          "走近炸弹可开始拆弹。\n"
          "\n"
          "红色激光绊线一碰就炸，\n"
          "找到控制箱即可破解。\n"
          "\n"
          "完成全部目标即可过关，\n"
          "并获得资金和技能点。")

# --- training (stage -1): briefing 189 (210 x 90), objectives 190 (120 x 3 lines, also the
#     pause-menu objectives box), 235 (showObjectives branch for stage -1, unreachable)
T[189] = ("这里是特警训练基地。训练场内设有门、人质、炸弹、证据、医疗包等各种科目。\n"
          "走到带“！”标记的提示牌前即可查看操作说明。"
          "完成全部科目后，走到终点提示牌处结束训练。")
T[190] = "熟悉各项操作\n按提示牌练习\n到终点提示牌\n结束训练"
T[235] = "训练任务\n按提示牌熟悉\n各项操作"

# --- mission briefings 78 + row - 1 for rows 1..15 = stages 0..14 (layoutText 210 x 90,
#     up/down scroll; layoutText wraps by width, '\n' only separates paragraphs). They agree
#     with levelGoals/levelRequirements (GameEngine) and the checkCondition/checkFailure methods.
BRIEF = [
    # stage 0: rescue >= 1 of 2, neutralise exactly 9
    "暗蝎武装分子占领了地铁换乘站，2名乘客被扣为人质，站内共有9名歹徒。\n"
    "立即进入车站，至少救出1名人质，并制服全部歹徒。",
    # stage 1: rescue >= 1 of 3, 9
    "一伙歹徒冲进市中心商场，3名顾客被扣为人质，现场共有9名歹徒。\n"
    "至少救出1名人质，并制服全部歹徒。商场隔间众多，开门前先侦察。",
    # stage 2: rescue >= 2 of 4, defuse 2 of 3 (fails at the 2nd failed defuse)
    "线报称暗蝎在港口仓库囤积炸药。仓库里关着4名被绑架的工人，还有3枚定时炸弹。\n"
    "至少救出2名人质，拆除2枚炸弹。拆弹失败超过1次，任务即告失败。",
    # stage 3: neutralise exactly 8, capture the boss alive (boss killed = fail)
    "暗蝎的一名头目藏身于城郊的废弃工厂，身边有8名手下。\n"
    "制服这8名歹徒，并务必活捉头目。他掌握着组织的重要情报，头目死亡则任务失败。",
    # stage 4: neutralise 12, 1 evidence, rescue the key hostage (its death = fail)
    "武装分子袭击了领事馆，一名外交官员被扣押。馆内有12名歹徒，还藏着一份袭击计划。\n"
    "制服全部歹徒，取得这份证据，并救出外交官员。官员遇难则任务失败。",
    # stage 5: neutralise 9, solve 4 traps, capture >= 3 (killed <= 6), 10-minute clock
    "暗蝎控制了化工厂，并在厂区布下多处机关陷阱。你们只有10分钟！\n"
    "破解4处机关，制服全部9名歹徒，其中至少活捉3名，击毙不得超过6名。",
    # stage 6: rescue >= 3 of 5, 13
    "歹徒闯入市立医院，挟持了5名医护人员和病人，院内共有13名歹徒。\n"
    "至少救出3名人质，并制服全部歹徒。走廊狭窄，小心误伤人质。",
    # stage 7: neutralise 11, defuse 4 of 4 (no failure allowed)
    "暗蝎占领了电视台，扬言要引爆台内的4枚炸弹，台内共有11名歹徒。\n"
    "制服全部歹徒，拆除所有炸弹。任何一枚拆除失败，任务即告失败。",
    # stage 8: rescue >= 6 of 7, 13
    "一架客机在停机坪遭到劫持，7名乘客被扣押，13名歹徒把守着机舱与候机楼。\n"
    "至少救出6名人质，并制服全部歹徒。",
    # stage 9: rescue >= 6 of 8, capture >= 5 (killed <= 5); no exact count
    "比赛期间，歹徒劫持了体育馆，8名观众被扣为人质。\n"
    "至少救出6名人质，并活捉至少5名歹徒。上级要求尽量留活口，击毙歹徒不得超过5名。",
    # stage 10: neutralise 13, defuse 1 of 1 (no failure), solve 1 tripwire box (pipe game)
    "暗蝎企图炸毁水电站大坝。站内有13名歹徒、1枚炸弹，还有一道激光绊线机关。\n"
    "制服全部歹徒，拆除炸弹，不容任何失误；再找到控制箱破解机关。",
    # stage 11: rescue 6 of 6, 12, boss alive
    "豪华游轮在近海遭到劫持，6名游客被扣为人质。暗蝎的二号人物亲自坐镇，身边有12名手下。\n"
    "救出全部人质，制服这12名歹徒，并活捉二号人物。",
    # stage 12: rescue 4 of 4, 13, 3 evidence
    "暗蝎高层在一家酒店秘密会面，4名住客被扣为人质，酒店内有13名歹徒。\n"
    "救出全部人质，制服全部歹徒，并搜集3份犯罪证据。",
    # stage 13: rescue 6 of 6, 12, 1 evidence
    "根据缴获的证据，我们找到了暗蝎在山区的训练基地。6名被绑架的村民关押于此，基地内有12名歹徒。\n"
    "救出全部人质，制服全部歹徒，并取得1份证据。",
    # stage 14: rescue 6 of 6, 21, defuse 3 of 3 (no failure), boss alive, 1 evidence
    "暗蝎总部终于暴露！首领带着21名亡命之徒负隅顽抗，总部内还有6名人质和3枚炸弹。\n"
    "救出全部人质，制服所有歹徒，拆除全部炸弹，取得1份证据，并活捉暗蝎首领。\n"
    "这是最后一战！",
]
for _i, _s in enumerate(BRIEF):
    T[78 + _i] = _s

# --- objectives 93 + stage (briefing: layoutText 120 x 3 lines after the first confirm;
#     pause menu: getString(226) + strings[93+stage] + "\n\n" + getString(227) + progress
#     lines, layoutText 120 x 200). Explicit lines of <= 7 CJK cells, so each fits 120 px.
OBJ = [
    "救出人质1名\n(现场共2名，\n最多可损失1名)\n制服歹徒9名\n(击毙或活捉)",                 # 0
    "救出人质1名\n(现场共3名，\n最多可损失2名)\n制服歹徒9名\n(击毙或活捉)",                 # 1
    "救出人质2名\n(现场共4名)\n拆除炸弹2枚\n(共3枚，失败\n不得超过1次)",                   # 2
    "制服歹徒8名\n活捉歹徒头目\n(头目死亡则\n任务失败)",                                    # 3
    "制服歹徒12名\n取得证据1份\n救出外交官员\n(官员遇难则\n任务失败)",                      # 4
    "限时10分钟\n破解机关4处\n制服歹徒9名\n其中活捉3名\n(击毙不得\n超过6名)",               # 5
    "救出人质3名\n(现场共5名)\n制服歹徒13名",                                               # 6
    "制服歹徒11名\n拆除全部炸弹\n(共4枚，不容\n任何失误)",                                  # 7
    "救出人质6名\n(现场共7名)\n制服歹徒13名",                                               # 8
    "救出人质6名\n(现场共8名)\n活捉歹徒5名\n(击毙不得\n超过5名)",                           # 9
    "制服歹徒13名\n拆除炸弹1枚\n(不容失误)\n破解机关1处",                                   # 10
    "救出全部人质\n(共6名)\n制服歹徒12名\n活捉二号人物",                                    # 11
    "救出全部人质\n(共4名)\n制服歹徒13名\n取得证据3份",                                     # 12
    "救出全部人质\n(共6名)\n制服歹徒12名\n取得证据1份",                                     # 13
    "救出全部人质\n(共6名)\n制服歹徒21名\n拆除全部炸弹\n(共3枚，不容\n任何失误)\n活捉暗蝎首领\n取得证据1份",  # 14
]
for _i, _s in enumerate(OBJ):
    T[93 + _i] = _s

# --- objectives dialog pieces (GameEngine.showObjectives): header 226 + objectives + "\n\n" +
#     227, then one "label + n/target\n" line per goal; 236 (stage 4) is appended last
T[226] = "【任务目标】\n"
T[227] = "【完成情况】\n"
T[228] = "救出人质："      # statsArray[2] / column 0
T[229] = "制服歹徒："      # killed + captured (- boss flag) / column 2 (exact)
T[230] = "活捉歹徒："      # captured / column 10
T[231] = "活捉头目："      # boss captured alive, n/1
T[232] = "取得证据："      # evidence / column 8
T[233] = "拆除炸弹："      # defused / column 3
T[234] = "破解机关："      # pipe boxes solved (tripwiresDisarmed) / column 11
T[236] = "救出要员："      # stage 4 key hostage (rescueCount), n/1

# --- level picture screen (state 16): picture /<stage+1>.png, text strings[108+stage] below
#     it (layoutText 190 x 170). Shown at level start for stages 0, 6, 8, 12 and when stage 7
#     is won; the other entries are intel captions in the same style.
PIC = [
    "情报：地铁站平面图。\n人质关在站台尽头的值班室，歹徒分散在通道和站台上。",     # 0 (start)
    "情报：商场监控画面。\n歹徒在各楼层巡逻，人质被关在商铺里。",                   # 1
    "情报：仓库卫星照片。\n炸弹藏在货柜区，拆弹时注意剩余时间。",                   # 2
    "情报：头目照片。\n此人负责暗蝎的行动部署，务必活捉。",                         # 3
    "情报：被扣押的外交官员。\n确认身份后再实施解救。",                             # 4
    "情报：化工厂布局图。\n红色激光是机关绊线，一碰就会引爆。",                     # 5
    "情报：医院楼层图。\n人质分散关押在各个病房，行动时注意隐蔽。",                 # 6 (start)
    "电视台内的炸弹已全部拆除！\n缴获的引爆装置将送往技术部门分析。",               # 7 (on win)
    "情报：被劫客机示意图。\n狙击手已在塔台就位，随时提供支援。",                   # 8 (start)
    "情报：体育馆看台示意图。\n歹徒混在看台之间，尽量活捉。",                       # 9
    "情报：水电站示意图。\n绊线控制箱在大坝通道内。",                               # 10
    "情报：二号人物照片。\n此人心狠手辣，切勿让他逃脱。",                           # 11
    "情报：酒店楼层平面图。\n暗蝎高层在顶层套房会面，证据可能藏在客房里。",         # 12 (start)
    "情报：山区基地航拍图。\n村民被关押在基地深处。",                               # 13
    "情报：暗蝎首领照片。\n活捉他，彻底摧毁暗蝎！",                                 # 14
]
for _i, _s in enumerate(PIC):
    T[108 + _i] = _s

# --- training pages strings[168 + index] (GameEngine.showTrainingTip; dialog type 7 with the
#     z1 portrait, layoutText 210 x 5 lines, the first lines 150 px beside the portrait;
#     up/down scroll). Page 0 opens 10 ticks into training; each type-39 sign with
#     stats[0]=k, stats[2]=n shows pages k-1 .. k+n-2. The last sign is k=20 with 2 pages
#     (187, 188): confirm on 188 saves and returns to the level list, cancel stays.
TUT = [
    # 168
    "欢迎来到训练场，队长！\n用方向键或2、4、6、8键移动，1、3、7、9键斜向移动，两名队员会自动跟随。\n"
    "走到带“！”的提示牌前可查看说明。",
    # 169
    "射击：按5键或确认键，向面朝的方向开火。\n"
    "左上角显示剩余子弹，打空后会自动换弹；按*键可让全队立即换弹。",
    # 170
    "歹徒瞄准你时，他身边会出现闪动的箭头。\n抢先开火，或躲到墙后避开他的视线。",
    # 171
    "闪光弹：按#键开始瞄准，左右键调整方向，红色力度线摆到合适长度时按5键投出，右软键取消。\n"
    "被震慑的歹徒会暂时失去反抗能力。",
    # 172
    "活捉：靠近被震慑或投降的歹徒，头顶会出现进度圈，圈满即可将其活捉。\n活捉比击毙得分更高。",
    # 173
    "电击支援：歹徒锁定队长时按0键，1号队员会冲上前用电击枪将其制服。\n"
    "电击次数有限，可在补给商店补充。",
    # 174
    "小队指令：按右软键打开指令面板，方向键选择，5键执行，右软键关闭。\n"
    "上：补给商店\n下：闪光弹\n左：电击支援\n右：切换阵型",
    # 175
    "切换阵型后，小队转入防御姿态：受到的伤害减半，但移动变慢。\n再选一次即可恢复。",
    # 176
    "连按两次同一方向键，可命令两名队员向该方向推进，到位后他们会报告。",
    # 177
    "门：走到门前会打开门口指令面板。\n上：开门\n下：开门并投闪光弹\n左：侦察门后\n右：安放炸药破门",
    # 178
    "未探索的房间显示为黑色，开门后才能看清里面。\n先侦察再进攻，可以避免被伏击。",
    # 179
    "人质：走近被扣押的人质即可将其解救，人质会跟随小队撤离。\n"
    "开火时注意人质的位置，误伤人质可能导致任务失败。",
    # 180
    "证据：走过即可拾取，部分任务要求取得证据。\n医疗包：走过即可为全队恢复生命值。",
    # 181
    "急救：队员生命值耗尽会倒地，走近他即可进行急救。\n急救成功后，队员恢复战斗力。",
    # 182
    "炸弹：走近正在计时的炸弹即可开始拆弹。\n记住键盘灯亮起的顺序，再用1、2、3、4键按顺序输入。",
    # 183
    "激光绊线：红色激光线一旦被触碰就会引爆，造成严重伤害。\n"
    "找到绊线的控制箱，走近后选择破解即可解除。",
    # 184
    "破解机关：在限定时间内旋转管道，把左边的入口和右边的出口连通即可。",
    # 185
    "陷阱：有些区域会持续造成伤害，小心避开。\n部分陷阱的开关走近即可关闭。",
    # 186
    "按左软键暂停游戏，可查看任务目标、调整设置或重新开始本关。",
    # 187
    "你已掌握全部基本战术！\n完成任务可获得资金和技能点：资金用于补给商店，技能点用于提升队员能力。",
    # 188
    "训练结束。\n按确定键保存并返回任务列表；按取消键留在训练场继续练习。",
]
for _i, _s in enumerate(TUT):
    T[168 + _i] = _s

# --- ids no code path reads (checked by --check); filled so every entry is non-empty
RESERVED = [5, 21, 45, 46, 47, 51, 52, 53, 55, 56, 57, 65, 66, 67, 69, 72, 75, 76,
            133, 134, 135, 136, 162, 163, 202, 204, 205] + list(range(207, 222)) + \
           [238, 239, 240] + list(range(245, 257))
for _i in RESERVED:
    T.setdefault(_i, "（预留）")


# Layout limits used for warnings (approximate: CJK/full-width 16 px, ASCII 8 px, the size of a
# SIZE_LARGE font on 240x320 handsets). Limit is per line unless noted.
def text_px(s):
    return sum(8 if ord(c) < 0x80 else 16 for c in s)


LIMITS = [
    # drawString / drawTitleBar / buttons: no wrapping at all
    ([6, 7, 8, 9, 10, 11, 12], 90, "start-menu row (right half, highlight +30 px)"),
    ([13, 14, 15, 41, 16, 17, 19, 20, 22, 23, 59, 60, 61] + list(range(25, 41)), 200, "menu row"),
    ([1, 9, 19, 20, 59, 44, 151, 225], 96, "title bar plate"),
    ([2, 3, 4, 48, 49, 147, 148, 224], 64, "button"),
    ([137, 138, 139, 140, 141], 64, "shop name column (wider text scrolls)"),
    ([70, 71, 73, 74], 66, "skill bar label"),
    ([149, 223], 190, "single-line notice"),
    ([50, 54, 156, 165, 166, 167, 193, 194, 237, 242, 243, 244, 257, 258, 152, 153, 154, 155,
      160, 161, 164] + list(range(123, 132)), 150, "floating label"),
    ([62, 63, 64, 200, 203, 206, 201], 220, "heading"),
    # narrow layoutText boxes: written with explicit short lines
    ([150], 79, "cleared box (layoutText width 80, strict <)"),
    ([132] + list(range(93, 108)) + [190, 226, 227, 228, 229, 230, 231, 232, 233, 234, 235, 236],
     119, "120-px text box (strict <)"),
    # hand-broken lines of the crawls and help pages (layoutText would wrap them otherwise)
    ([0, 192, 24, 195, 196, 197, 198], 200, "hand-broken line in a 210-px box"),
]
# Wide layoutText boxes (briefings 78..92/189, level pictures 108..122, tutorial 168..188,
# mini-game intros 158/159/199, 58, 77, 157, 18, 42, 43, 191) are written as paragraphs:
# layoutText wraps them by pixel width, so their line width is not checked.
# the NON-newline single-line ids: '\n' would be drawn as a glyph by drawString
SINGLE_LINE = [1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 19, 20, 22, 23, 25, 41,
               44, 48, 49, 50, 54, 59, 60, 61, 62, 63, 64, 68, 70, 71, 73, 74, 123, 124, 125,
               126, 127, 128, 129, 130, 131, 137, 138, 139, 140, 141, 147, 148, 149, 151, 152,
               153, 154, 155, 156, 160, 161, 164, 165, 166, 167, 193, 194, 200, 201, 203, 206,
               222, 223, 224, 225, 237, 241, 242, 243, 244, 257, 258] + list(range(26, 41))


def check_layout(texts):
    warnings = []
    for ids, limit, what in LIMITS:
        for i in ids:
            for line in texts[i].split("\n"):
                if text_px(line) > limit:
                    warnings.append("id %d (%s): line %r is ~%d px > %d" % (i, what, line, text_px(line), limit))
    for i in SINGLE_LINE:
        if "\n" in texts[i]:
            warnings.append("id %d must be a single line (drawString)" % i)
    # high-score line: name + " : " + score, clipped at 204 px
    for i in range(26, 41):
        if text_px(texts[i] + " : 99999") > 204:
            warnings.append("id %d too wide for the high-score page" % i)
    return warnings


def modified_utf8(s):
    """Java DataOutputStream.writeUTF body (without the length)."""
    out = bytearray()
    for ch in s:
        cp = ord(ch)
        if cp > 0xFFFF:  # encode as a surrogate pair, each unit in 3 bytes
            cp -= 0x10000
            units = [0xD800 + (cp >> 10), 0xDC00 + (cp & 0x3FF)]
        else:
            units = [cp]
        for u in units:
            if 0x0001 <= u <= 0x007F:
                out.append(u)
            elif u <= 0x07FF:  # includes U+0000 -> C0 80
                out += bytes([0xC0 | (u >> 6), 0x80 | (u & 0x3F)])
            else:
                out += bytes([0xE0 | (u >> 12), 0x80 | ((u >> 6) & 0x3F), 0x80 | (u & 0x3F)])
    return bytes(out)


def build_font_bin(texts, count):
    data = bytearray(struct.pack(">h", count))
    for i in range(count):
        body = modified_utf8(texts[i])
        if len(body) > 0xFFFF:
            raise ValueError("string %d too long for writeUTF" % i)
        data += struct.pack(">H", len(body)) + body
    return bytes(data)


def read_font_bin(data):
    """Mimics DataInputStream.readShort + readUTF."""
    pos = 0
    (count,) = struct.unpack_from(">h", data, pos)
    pos += 2
    out = []
    for _ in range(count):
        (n,) = struct.unpack_from(">H", data, pos)
        pos += 2
        raw = data[pos:pos + n]
        pos += n
        # decode modified UTF-8 (C0 80 -> U+0000; surrogates via 'surrogatepass')
        units = []
        j = 0
        while j < len(raw):
            b = raw[j]
            if b < 0x80:
                units.append(b); j += 1
            elif b & 0xE0 == 0xC0:
                units.append(((b & 0x1F) << 6) | (raw[j + 1] & 0x3F)); j += 2
            elif b & 0xF0 == 0xE0:
                units.append(((b & 0x0F) << 12) | ((raw[j + 1] & 0x3F) << 6) | (raw[j + 2] & 0x3F)); j += 3
            else:
                raise ValueError("bad modified UTF-8")
        s = b"".join(struct.pack("<H", u) for u in units).decode("utf-16-le", "surrogatepass")
        out.append(s)
    if pos != len(data):
        raise ValueError("trailing bytes in font.bin")
    return out


# ---------------------------------------------------------------------------------------------
# Text ids used by the code (for --check): literal ids by regex, computed ids listed by hand.
# ---------------------------------------------------------------------------------------------

COMPUTED = {
    # expression in the code: ids it can produce
    "strings[78 + selectedRow - 1] (briefing, rows 1..15)": range(78, 93),
    "strings[93 + stage] / strings[93 + selectedRow - 1] (objectives)": range(93, 108),
    "strings[108 + index] (openLevelPreview(stage), stages 0..14)": range(108, 123),
    "strings[168 + index] (showTrainingTip, pages 0..20)": range(168, 189),
    "strings[195 + helpPage] (help bodies, pages 0..3)": range(195, 199),
    "strings[helpHeadingIds[helpPage]] helpHeadingIds": None,          # parsed from the source
    "textStrings[123 + randomBelow(4)] (enemy shouts)": range(123, 127),
    "textStrings[127 + randomBelow(5)] (hostage thanks)": range(127, 132),
    "strings[152 + miniGameResult - 1] (first aid, result 1/2)": range(152, 154),
    "strings[shopNameIds[row]]": None,
    "strings[shopDescriptionIds[shopCursor]]": None,
    "getString(26 + i), i 0..14 (high scores)": range(26, 41),
    "getString(clearSelectFlag(currentRows[...])) (menu rows and titles)": None,
    "strings[promptTextId] (promptTextId is only ever 0)": [0],
}

ARRAY_NAMES = ["startMenuRows", "selectRows", "optionRows", "soundRows", "vibrationRows",
               "levelRows", "emptyRows", "difficultyRows", "helpHeadingIds", "shopNameIds", "shopDescriptionIds"]


def collect_used_ids(src_dir):
    used = {}
    files = ["GameEngine.java", "Actor.java", "HelpScreen.java", "PipeBoard.java",
             "GameScreen.java", "GraphicsUtil.java"]
    lit = re.compile(r"(?:getString\(|strings\[|textStrings\[)\s*(\d+)\s*[\)\]]")
    dyn = re.compile(r"(?:getString\(|strings\[|textStrings\[)\s*([^\d\s][^;]*?|\d+\s*[+\-][^;]*?)[\)\]]")
    dynamic_sites = []
    engine_src = ""
    for f in files:
        p = os.path.join(src_dir, f)
        if not os.path.exists(p):
            continue
        with open(p, encoding="utf-8") as fh:
            src = fh.read()
        if f == "GameEngine.java":
            engine_src = src
        for ln, line in enumerate(src.split("\n"), 1):
            code = line.split("//")[0]
            if code.strip().startswith("*"):
                continue
            for m in lit.finditer(code):
                used.setdefault(int(m.group(1)), []).append("%s:%d" % (f, ln))
            for m in re.finditer(r"(?:getString\(|strings\[|textStrings\[)", code):
                rest = code[m.end():]
                if re.match(r"\s*\d+\s*[\)\]]", rest) or rest.startswith("i]") or rest.startswith("stringID"):
                    continue
                dynamic_sites.append("%s:%d: %s" % (f, ln, code.strip()[:110]))
    for name in ARRAY_NAMES:
        m = re.search(name + r"\s*=\s*(?:new\s+\w+\s*\[\]\s*)?\{([^}]*)\}", engine_src)
        if m:
            for v in m.group(1).split(","):
                v = int(v.strip())
                if v >= 0:
                    used.setdefault(v, []).append("GameEngine.%s" % name)
    for what, ids in COMPUTED.items():
        if ids is None:
            continue
        for v in ids:
            used.setdefault(v, []).append(what)
    return used, dynamic_sites


# ---------------------------------------------------------------------------------------------
# 2. PNG placeholders
# ---------------------------------------------------------------------------------------------

def png_bytes(w, h, pixel_rows, alpha=False):
    """pixel_rows: list of h bytes objects, each w*3 (RGB) or w*4 (RGBA) long."""
    def chunk(kind, body):
        c = struct.pack(">I", len(body)) + kind + body
        return c + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    raw = b"".join(b"\x00" + r for r in pixel_rows)
    ihdr = struct.pack(">IIBBBBB", w, h, 8, 6 if alpha else 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr) + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


class Canvas:
    def __init__(self, w, h, rgb):
        self.w, self.h = w, h
        self.px = [bytearray(bytes(rgb) * w) for _ in range(h)]

    def fill(self, x, y, w, h, rgb):
        for yy in range(max(0, y), min(self.h, y + h)):
            row = self.px[yy]
            for xx in range(max(0, x), min(self.w, x + w)):
                row[xx * 3:xx * 3 + 3] = bytes(rgb)

    def png(self):
        return png_bytes(self.w, self.h, [bytes(r) for r in self.px])


def decode_png(data):
    """Minimal decoder for the files written here (8-bit RGB/RGBA, filter 0): checks CRCs."""
    assert data[:8] == b"\x89PNG\r\n\x1a\n", "signature"
    pos, idat, w = 8, b"", None
    while pos < len(data):
        (n,) = struct.unpack_from(">I", data, pos)
        kind = data[pos + 4:pos + 8]
        body = data[pos + 8:pos + 8 + n]
        (crc,) = struct.unpack_from(">I", data, pos + 8 + n)
        assert zlib.crc32(kind + body) & 0xFFFFFFFF == crc, "crc of %r" % kind
        if kind == b"IHDR":
            w, h, depth, ctype = struct.unpack(">IIBB", body[:10])
        elif kind == b"IDAT":
            idat += body
        pos += 12 + n
    raw = zlib.decompress(idat)
    bpp = 4 if ctype == 6 else 3
    assert len(raw) == h * (1 + w * bpp), "IDAT size"
    return w, h


# (name, width, height, colour, why this size)
FLAT_IMAGES = [
    ("logo1.png", 200, 120, (30, 60, 140), "splash, drawn whole centred"),
    ("logo2.png", 200, 120, (140, 40, 40), "splash, drawn whole centred"),
    ("background.png", 240, 320, (28, 36, 52), "full-screen backdrop"),
    ("swat.png", 240, 320, (16, 24, 64), "start-menu backdrop"),
    ("UI.png", 202, 106, (60, 70, 80), "spriteRects max (199,106), grey cover (170,67,32,32)->202"),
    ("jiantou.png", 42, 8, (255, 200, 0), "arrows (0,0,5,8),(5,1,8,5); corners (28,0,7,7),(35,1,7,7)"),
    ("sign.png", 52, 10, (0, 200, 255), "10x10 cells 0..3, arrows (40,0,6,10),(46,0,6,10)"),
    ("hole.png", 28, 28, (40, 40, 40), "tile-sized overlay (0,0,28,28)"),
    ("kuang1.png", 24, 48, (40, 64, 120), "panel pieces up to (16,32,8,16)"),
    ("kuang2.png", 55, 48, (120, 40, 24), "title bar (0,0,32,24), plate (1,24,54,24)"),
    ("ar.png", 44, 44, (255, 60, 60), "drawn whole at target-22, target-44"),
    ("touxiang.png", 92, 86, (90, 140, 90), "four 46x43 avatars"),
    ("goods.png", 85, 21, (180, 150, 60), "shopItemRects max (68+17, 1+20)"),
    ("at.png", 292, 219, (70, 90, 70), "cardRects max (201+91, 155+64)"),
    ("z1.png", 56, 55, (200, 170, 120), "portrait (0,0,56,55); also the tutorial text icon"),
    ("z2.png", 56, 55, (170, 120, 200), "portrait (0,0,56,55)"),
    ("lock.png", 12, 14, (200, 200, 200), "drawn whole beside locked rows"),
    ("au.png", 189, 62, (90, 60, 120), "(0,0,101,62) and (101,0,88,62)"),
    ("jijiu-1.png", 120, 320, (230, 200, 170), "left half, mirrored at x 120, height = image height"),
    ("jijiu-2.png", 34, 19, (0, 255, 0), "cursor frames (2,3,16,16),(20,3,14,14)"),
    ("chaidan.png", 209, 98, (80, 80, 90), "defuseRects max (193+3*4+4, 84+14)"),
    ("tube.png", 300, 60, (20, 20, 20), "10 pipe shapes x 2 rows of 30x30"),
    ("m.png", 120, 120, (110, 20, 20), "defeat picture, drawn whole at y 63"),
    ("tubiao.png", 59, 59, (50, 50, 60), "HUD regions max (20+20,43+16), (48+11,..)"),
]
LEVEL_COLOURS = [(60 + 12 * i, 100 + (i * 37) % 120, 160 - 8 * i) for i in range(15)]

# Regions that the code tells apart by source rectangle (selected vs normal look, lit vs unlit).
UI_SPRITE_RECTS = [(0, 0, 62, 44), (62, 0, 62, 44), (0, 44, 44, 62), (44, 44, 44, 62),
                   (125, 0, 24, 24), (149, 0, 24, 24), (91, 64, 16, 20), (177, 22, 14, 18),
                   (112, 71, 20, 22), (117, 46, 17, 20), (152, 71, 17, 21), (135, 48, 15, 19),
                   (152, 23, 22, 23), (131, 73, 20, 21), (173, 0, 23, 21), (177, 47, 22, 18),
                   (128, 25, 19, 18), (154, 47, 19, 19), (91, 86, 21, 20), (91, 45, 19, 18)]
PIPE_SIDES = [[88, 90, 88, 90], [90, 88, 90, 88], [88, 88, 90, 90], [90, 88, 88, 90],
              [90, 90, 88, 88], [88, 90, 90, 88], [88, 88, 88, 90], [90, 88, 88, 88],
              [88, 90, 88, 88], [88, 88, 90, 88]]   # PipeBoard.tileTypes: left, down, right, up


def draw_regions(name, cv):
    if name == "UI.png":
        # even index = selected look (drawn for the highlighted slot), odd = normal look
        for i, (x, y, w, h) in enumerate(UI_SPRITE_RECTS):
            cv.fill(x, y, w, h, (230, 180, 40) if i % 2 == 0 else (40, 110, 170))
        cv.fill(170, 67, 32, 32, (128, 128, 128))              # "disabled" cover
    elif name == "tubiao.png":
        cv.fill(3, 23, 5, 14, (255, 220, 0))                   # one round of ammo
        for (x, y, w, h), c in zip([(36, 5, 7, 5), (44, 15, 7, 5), (36, 10, 7, 5), (36, 0, 7, 5),
                                    (36, 15, 7, 5)],
                                   [(0, 220, 0), (140, 220, 0), (240, 200, 0), (240, 120, 0), (230, 0, 0)]):
            cv.fill(x, y, w, h, c)                             # health icons, level 0..4
        cv.fill(22, 0, 13, 12, (120, 0, 0))                    # member down
        cv.fill(0, 42, 20, 16, (90, 90, 200))                  # two-choice pad, choice 0
        cv.fill(20, 43, 20, 16, (230, 180, 40))                # two-choice pad, choice 1
        cv.fill(51, 14, 8, 6, (200, 200, 200))                 # thrown flash-bang
        cv.fill(43, 0, 5, 12, (255, 255, 0))                   # alert "!"
        cv.fill(48, 0, 11, 13, (255, 128, 0))
    elif name == "chaidan.png":
        cv.fill(0, 0, 159, 85, (70, 70, 80))                   # device
        cv.fill(159, 0, 8, 47, (150, 150, 150))                # wire holder
        for i, c in enumerate([(220, 0, 0), (0, 180, 0), (0, 90, 230), (230, 210, 0)]):
            cv.fill(193 + 4 * i, 63, 4, 33, c)                 # four coloured wires
        cv.fill(167, 0, 6, 62, (110, 110, 110))                # keypad side
        cv.fill(55, 84, 130, 11, (130, 130, 130))              # keypad edge
        cv.fill(173, 0, 29, 29, (50, 50, 130))                 # key
        cv.fill(173, 29, 29, 29, (255, 255, 120))              # lit key
        for d in range(4):
            cv.fill(d * 14, 84, 14, 14, (255, 60 + 60 * d, 60))  # digit highlights 0..3
        for i in range(4):
            cv.fill(168 + 5 * i, 73, 5, 8, (240, 240, 240) if i % 2 == 0 else (200, 200, 200))
    elif name == "tube.png":
        for v, sides in enumerate(PIPE_SIDES):
            for row, colour in ((0, (150, 150, 150)), (1, (0, 200, 80))):
                x0, y0 = v * 30, row * 30
                cv.fill(x0 + 1, y0 + 1, 28, 28, (35, 35, 45))
                cv.fill(x0 + 11, y0 + 11, 8, 8, colour)        # centre
                if sides[0] == 88:
                    cv.fill(x0, y0 + 11, 15, 8, colour)        # left
                if sides[1] == 88:
                    cv.fill(x0 + 11, y0 + 15, 8, 15, colour)   # down
                if sides[2] == 88:
                    cv.fill(x0 + 15, y0 + 11, 15, 8, colour)   # right
                if sides[3] == 88:
                    cv.fill(x0 + 11, y0, 8, 15, colour)        # up


def build_images(flat):
    out = {}
    for name, w, h, colour, _why in FLAT_IMAGES:
        cv = Canvas(w, h, colour)
        if not flat or name == "tube.png":   # the brief allows two colours for tube.png
            draw_regions(name, cv)
        out[name] = cv.png()
    for i in range(15):
        out["%d.png" % (i + 1)] = Canvas(200, 120, LEVEL_COLOURS[i]).png()
    return out


# ---------------------------------------------------------------------------------------------
# 3. Silent MIDI files
# ---------------------------------------------------------------------------------------------

def vlq(n):
    b = [n & 0x7F]
    n >>= 7
    while n:
        b.insert(0, 0x80 | (n & 0x7F))
        n >>= 7
    return bytes(b)


def silent_midi(bars=4, ppq=96, bpm=120):
    tempo = 60000000 // bpm
    track = (b"\x00\xFF\x51\x03" + struct.pack(">I", tempo)[1:]      # tempo
             + b"\x00\xFF\x58\x04\x04\x02\x18\x08"                     # 4/4
             + b"\x00\xC0\x00"                                          # program change (ch 1)
             + vlq(bars * 4 * ppq) + b"\xFF\x2F\x00")                   # rest, end of track
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, ppq)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


MIDI_NAMES = ["caidan.mid", "gaming.mid", "gaming2.mid", "gaming3.mid"]


def check_midi(data):
    assert data[:4] == b"MThd"
    (hl, fmt, ntr, div) = struct.unpack(">IHHH", data[4:14])
    assert hl == 6 and fmt == 0 and ntr == 1
    assert data[14:18] == b"MTrk"
    (tl,) = struct.unpack(">I", data[18:22])
    assert len(data) == 22 + tl and data[-3:] == b"\xFF\x2F\x00"


# ---------------------------------------------------------------------------------------------

def main(argv):
    out_dir = os.path.join(REPO, "src", "main", "resources")
    src_dir = os.path.join(REPO, "src", "main", "java")
    flat = "--flat" in argv
    only_check = "--check" in argv
    if "--out" in argv:
        out_dir = argv[argv.index("--out") + 1]
    if "--src" in argv:
        src_dir = argv[argv.index("--src") + 1]

    missing = [i for i in range(STRING_COUNT) if not T.get(i)]
    if missing:
        raise SystemExit("texts missing for ids %s" % missing)
    extra = [i for i in T if i >= STRING_COUNT]
    if extra:
        raise SystemExit("ids beyond STRING_COUNT: %s" % extra)

    if not only_check:
        os.makedirs(out_dir, exist_ok=True)
        files = {"font.bin": build_font_bin(T, STRING_COUNT)}
        files.update(build_images(flat))
        for n in MIDI_NAMES:
            files[n] = silent_midi()
        for name, data in sorted(files.items()):
            with open(os.path.join(out_dir, name), "wb") as fh:
                fh.write(data)
        print("wrote %d files to %s" % (len(files), out_dir))

    # ---- self-check -------------------------------------------------------------------------
    ok = True
    with open(os.path.join(out_dir, "font.bin"), "rb") as fh:
        strings = read_font_bin(fh.read())
    print("font.bin: %d strings" % len(strings))
    if strings != [T[i] for i in range(STRING_COUNT)]:
        print("ERROR: font.bin does not round-trip"); ok = False
    used, dynamic_sites = collect_used_ids(src_dir)
    bad = [i for i in sorted(used) if i >= len(strings) or not strings[i]]
    print("ids used by the code: %d distinct, %d..%d" % (len(used), min(used), max(used)))
    if bad:
        print("ERROR: used ids missing/empty: %s" % bad); ok = False
    unused = [i for i in range(len(strings)) if i not in used]
    print("ids no code path reads (filled with a reserved marker where not written): %s" % unused)
    marked = [i for i in used if strings[i] == "（预留）"]
    if marked:
        print("ERROR: used ids still carry the reserved marker: %s" % marked); ok = False
    print("non-literal id expressions found in the code (%d sites):" % len(dynamic_sites))
    for s in dynamic_sites:
        print("   " + s)
    for w in check_layout(T):
        print("layout warning: " + w)
    for name, w, h, _c, _why in FLAT_IMAGES:
        with open(os.path.join(out_dir, name), "rb") as fh:
            dw, dh = decode_png(fh.read())
        if (dw, dh) != (w, h):
            print("ERROR: %s is %dx%d" % (name, dw, dh)); ok = False
    for i in range(15):
        with open(os.path.join(out_dir, "%d.png" % (i + 1)), "rb") as fh:
            decode_png(fh.read())
    for n in MIDI_NAMES:
        with open(os.path.join(out_dir, n), "rb") as fh:
            check_midi(fh.read())
    print("PNG and MIDI structure: OK" if ok else "CHECK FAILED")
    return 0 if ok else 1


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
