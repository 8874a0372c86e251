package net.garralin.timer.alarm2;

import android.content.Context;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import net.garralin.timer.R;

// 타이머 데이터 정보
public class Timer extends AlertItem implements Serializable {
    /**
     * All times are in milliseconds. For example, setTimeFromHms(0, 1, 30) gives 90000.
     */
    public long setTime = 0L;       // 설정 타이머 데이터
    public long startTime = 0L;     // 타이머 구동 시간
    public long count = 0L;         // 타이머 종료 후 반복 횟수
    public long restTime = 0L;      // 타이머 구동 시 잔여 타이머 데이터
    public long createTime = 0L;    // 타이머 생성 날짜
    /**
     * Valid states are 1 to 4, as enforced by isInvalid.
     */
    public int state = 1;           // 타이머 상태
    public long sysAlarm = 0L;      // 시스템 알람 설정 시간
    public View view = null;        // Ui 컴포넌트 부모 뷰

    // 생성자
    public Timer() {
        // 타이머 타입
        type = AlertItem.TIMER;
    }

    // 시간 형식 포맷
    public String formatTime(long time) {
        // 시간 데이터를 섹션별로 구분한다.
        long temp = time / 1000;
        long sign = 1;

        // The sign is removed first so that % works on a positive value, then put back on the
        // largest nonzero field. For example, -90500 ms gives "00 : -01 : 30".
        if (temp < 0) {
            temp *= -1;
            sign = -1;
        }

        int secs = (int)temp % 60;
        int mins = (int)(temp / 60) % 60;
        // Hours wrap at 100 to keep them to two digits. 100 hours shows as 00.
        int hours = (int)(temp / 60 / 60) % 100;

        if (sign < 0) {
            if (hours > 0) {
                hours *= sign;
            } else if (mins > 0) {
                mins *= sign;
            } else if (secs > 0) {
                secs *= sign;
            }
        }

        return String.format(Locale.KOREA, "%02d : %02d : %02d", hours, mins, secs);
    }

    // 제목 생성 시 사용되지 않은 타이머 숫자를 조회해서 리턴한다.
    public String nextTitle(Context context, ArrayList<Timer> datas) {
        int nextNum = 0;
        String comm = context.getString(R.string.timer_comm_title);
        for (Timer timer : datas) {
            if (timer.title != null) {
                if (timer.title.indexOf(comm) == 0) {
                    String num = timer.title.substring(comm.length());
                    if (num.length() > 0) {
                        // A suffix that is not numeric, such as comm + "abc", is skipped.
                        try {
                            int value = Integer.valueOf(num);
                            if (value > nextNum) {
                                nextNum = value;
                            }
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
        }

        // The result is one above the highest number found, not the lowest gap. Titles 1 and 3
        // give 4.
        return comm + (nextNum + 1);
    }

    // 시분초 단위의 int 값을 사용하여 setTime 변수를 설정한다.
    public void setTimeFromHms(int hours, int mins, int secs) {
        setTime = secs;
        // The arithmetic is in int before it is widened, so very large hours could overflow. Hours
        // up to 99 fit.
        setTime += (mins * 60);
        setTime += (hours * 60 * 60);
        setTime *= 1000;
    }

    // 유효하지 않은 타이머 데이터인 지 확인한다.
    boolean isInvalid() {
        boolean result = false;
        // Rows outside these ranges are treated as corrupt, and the DAO list queries delete them.
        if (state < 1 || state > 4) {
            result = true;
        } else if (startTime <= 0 || setTime <= 0 || createTime <= 0) {
            result = true;
        }
        return result;
    }

    // 밀리세컨드 시간 데이터를 시분초 값으로 변경한다.
    public int[] splitTime(long time) {
        // Negative input gives negative fields here, unlike formatTime.
        time /= 1000;
        int[] splitVal = new int[3];
        splitVal[2] = (int)time % 60;
        splitVal[1] = (int)(time / 60) % 60;
        splitVal[0] = (int)(time / 60 / 60) % 100;

        return splitVal;
    }

    // 타이머 구동 시 주기적으로 호출되는 메소드
    // true : 이번 호출에서 종료됨, false : 그 외
    public boolean tick(long currentTime) {
        if (state == 1 || state == 4) {
            // Time elapsed since the last tick is subtracted, and startTime moves to now. This
            // keeps repeated ticks from counting the same interval twice.
            restTime = restTime - (currentTime - startTime);
            startTime = currentTime;
            boolean isFinish = false;
            // Only the change from 1 to 4 returns true. In state 4, restTime keeps falling below
            // zero, so tracking continues past the end.
            if (state == 1 && restTime <= 0) {
                state = 4;
                isFinish = true;
            }
            alertTime = startTime + restTime;
            return isFinish;
        }

        // -1 marks that no alert is pending for paused or other states.
        alertTime = -1;
        return false;
    }
}
