package com.solrerio.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrerio.common.error.BizException;
import com.solrerio.task.service.TaskScheduleCalculator;
import com.solrerio.task.service.TaskScheduleCalculator.NormalizedSchedule;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class TaskScheduleCalculatorTest {

    private final TaskScheduleCalculator calc = new TaskScheduleCalculator();
    private final LocalDateTime wednesday = LocalDateTime.of(2024, 4, 10, 10, 30, 20);

    private LocalDateTime next(String frequency, String time) {
        return calc.nextRunAt(frequency, time, wednesday);
    }

    private String refusal(String frequency, String time) {
        return assertThrows(BizException.class, () -> calc.normalizeForStore(frequency, time)).getMessage();
    }

    @Test
    void nextRunIsTheFirstSlotAfterNow() {
        assertEquals(LocalDateTime.of(2024, 4, 10, 12, 0), next("once", "12:00"));
        assertEquals(wednesday.plusMinutes(1), next("ONCE", "09:00"));
        assertEquals(LocalDateTime.of(2024, 4, 10, 11, 30), next("HOURLY", "05:30"));
        assertEquals(LocalDateTime.of(2024, 4, 10, 10, 45), next("HOURLY", "23:45"));
        assertEquals(LocalDateTime.of(2024, 4, 11, 10, 30), next("DAILY", "10:30"));
        assertEquals(LocalDateTime.of(2024, 4, 12, 3, 0), next("WEEKLY", "fri 03:00"));
        assertEquals(LocalDateTime.of(2024, 4, 17, 3, 0), next("WEEKLY_WED", "03:00"));
        assertEquals(LocalDateTime.of(2024, 4, 15, 9, 0), next("WEEKLY", "09:00"));
        assertEquals(LocalDateTime.of(2024, 4, 30, 3, 0), next("MONTHLY_31", "03:00"));
        assertEquals(LocalDateTime.of(2024, 5, 31, 3, 0), calc.nextRunAt("MONTHLY", "31 03:00", LocalDateTime.of(2024, 4, 30, 4, 0)));
        assertEquals(LocalDateTime.of(2024, 5, 1, 3, 0), next("MONTHLY", "03:00"));
        assertEquals("不支持的频率：yearly", assertThrows(BizException.class, () -> next("yearly", "03:00")).getMessage());
    }

    @Test
    void schedulesAreStoredAsFrequencyWithDayAndBareTime() {
        assertEquals(new NormalizedSchedule("WEEKLY_TUE", "03:00"), calc.normalizeForStore(" weekly ", "tue 03:00"));
        assertEquals(new NormalizedSchedule("MONTHLY_31", "03:00"), calc.normalizeForStore("MONTHLY", "45 03:00"));
        assertEquals(new NormalizedSchedule("MONTHLY_1", "03:00"), calc.normalizeForStore("monthly", "0 03:00"));
        assertEquals(new NormalizedSchedule("DAILY", "03:00"), calc.normalizeForStore("daily", " 03:00 "));

        assertEquals("每月频率日期范围应为 1-31", refusal("MONTHLY_32", "03:00"));
        assertEquals("每月频率需要指定日期（例如 MONTHLY_15）", refusal("MONTHLY_x", "03:00"));
        assertEquals("时间格式错误，应为 HH:mm", refusal("WEEKLY_TUE", "MON 03:00"));
        assertEquals("每周频率需要指定星期（例如 WEEKLY_MON）", refusal("WEEKLY_FRIDAY", "03:00"));
        assertEquals("每周频率时间点格式应为：MON HH:mm（例如 MON 03:00）", refusal("WEEKLY", "monday 03:00"));
        assertEquals("时间格式错误，应为 HH:mm", refusal("DAILY", "3:00"));
        assertEquals("执行频率不能为空", refusal(" ", "03:00"));
    }
}
