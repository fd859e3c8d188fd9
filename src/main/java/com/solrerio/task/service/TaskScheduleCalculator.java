/*
 * Turns a user-supplied frequency and time into a canonical stored form, and computes the next run
 * moment from that form. normalizeForStore folds a weekday or day of month into the frequency
 * (WEEKLY_MON, MONTHLY_15) and leaves the time as a bare HH:mm string. nextRunAt normalizes again,
 * splits the suffix back off, parses the time through parseScheduleSpec and dispatches to one of
 * five helpers. Each helper returns the earliest slot strictly after now. Every bad input ends in
 * a BizException with BAD_REQUEST.
 */
package com.solrerio.task.service;

import com.solrerio.common.error.BizException;
import com.solrerio.common.error.ErrorCode;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class TaskScheduleCalculator {

  /**
   * Canonical pair: frequency is upper-cased and carries any weekday or day-of-month suffix, and
   * scheduleTime is the HH:mm part only.
   */
  public record NormalizedSchedule(String frequency, String scheduleTime) {}

  /**
   * Checks shape only (two digits, colon, two digits); the hour and minute ranges are left to
   * LocalTime.of in parseTime.
   */
  private static final Pattern HHMM = Pattern.compile("^\\d{2}:\\d{2}$");
  private static final Pattern WEEKLY = Pattern.compile("^(MON|TUE|WED|THU|FRI|SAT|SUN)\\s+(\\d{2}:\\d{2})$", Pattern.CASE_INSENSITIVE);
  private static final Pattern MONTHLY = Pattern.compile("^(\\d{1,2})\\s+(\\d{2}:\\d{2})$");

  /**
   * Accepts raw or already-normalized input, because it normalizes first. A custom frequency
   * passes normalizeForStore but reaches the default branch of the switch here and is rejected.
   * For example, "weekly" with "fri 09:30" becomes WEEKLY_FRI and "09:30", so base is WEEKLY and
   * dow is FRIDAY.
   */
  public LocalDateTime nextRunAt(String frequency, String scheduleTime, LocalDateTime now) {
    NormalizedSchedule normalized = normalizeForStore(frequency, scheduleTime);
    String freq = normalized.frequency == null ? "" : normalized.frequency.trim().toUpperCase(Locale.ROOT);
    String base = freq;
    DayOfWeek dow = null;
    Integer dom = null;
    if (freq.startsWith("WEEKLY_")) {
      base = "WEEKLY";
      // normalizeForStore above accepts only MON to SUN as the weekday suffix.
      dow = parseDow(freq.substring("WEEKLY_".length()));
    } else if (freq.startsWith("MONTHLY_")) {
      base = "MONTHLY";
      try {
        dom = Integer.parseInt(freq.substring("MONTHLY_".length()));
      } catch (Exception ignored) {
        dom = 1;
      }
    }

    // After normalization the time is plain HH:mm, so for WEEKLY and MONTHLY parseScheduleSpec
    // takes its HH:mm branch and returns a MONDAY or day-1 default. The dow or dom taken from the
    // suffix overrides that default on the next lines.
    ScheduleSpec spec = parseScheduleSpec(base, normalized.scheduleTime);
    LocalTime time = spec.time;
    DayOfWeek finalDow = dow == null ? spec.dayOfWeek : dow;
    Integer finalDom = dom == null ? spec.dayOfMonth : dom;
    return switch (base) {
      case "ONCE" -> once(time, now);
      case "HOURLY" -> hourly(time, now);
      case "DAILY" -> daily(time, now);
      case "WEEKLY" -> weekly(finalDow == null ? DayOfWeek.MONDAY : finalDow, time, now);
      case "MONTHLY" -> monthly(finalDom == null ? 1 : finalDom, time, now);
      default -> throw new BizException(ErrorCode.BAD_REQUEST, "不支持的频率：" + frequency);
    };
  }

  /**
   * Rejects blank input, then handles four shapes in order: a WEEKLY_ or MONTHLY_ suffix on the
   * frequency; bare WEEKLY with "DDD HH:mm"; bare MONTHLY with "N HH:mm"; anything else with plain
   * HH:mm. Suffixed forms need a plain HH:mm time.
   */
  public NormalizedSchedule normalizeForStore(String frequency, String scheduleTime) {
    String freq = frequency == null ? "" : frequency.trim().toUpperCase(Locale.ROOT);
    String s = scheduleTime == null ? "" : scheduleTime.trim();
    if (freq.isBlank()) throw new BizException(ErrorCode.BAD_REQUEST, "执行频率不能为空");
    if (s.isBlank()) throw new BizException(ErrorCode.BAD_REQUEST, "执行时间不能为空");

    if (freq.startsWith("WEEKLY_")) {
      String dow = freq.substring("WEEKLY_".length()).trim().toUpperCase(Locale.ROOT);
      if (!dow.matches("MON|TUE|WED|THU|FRI|SAT|SUN")) throw new BizException(ErrorCode.BAD_REQUEST, "每周频率需要指定星期（例如 WEEKLY_MON）");
      if (!HHMM.matcher(s).matches()) throw new BizException(ErrorCode.BAD_REQUEST, "时间格式错误，应为 HH:mm");
      return new NormalizedSchedule("WEEKLY_" + dow, s);
    }

    if (freq.startsWith("MONTHLY_")) {
      String dom = freq.substring("MONTHLY_".length()).trim();
      int day;
      try {
        day = Integer.parseInt(dom);
      } catch (Exception e) {
        throw new BizException(ErrorCode.BAD_REQUEST, "每月频率需要指定日期（例如 MONTHLY_15）");
      }
      // The range is checked against 31 only; a short month is handled later by monthly(), which
      // clamps to the month's length.
      if (day < 1 || day > 31) throw new BizException(ErrorCode.BAD_REQUEST, "每月频率日期范围应为 1-31");
      if (!HHMM.matcher(s).matches()) throw new BizException(ErrorCode.BAD_REQUEST, "时间格式错误，应为 HH:mm");
      return new NormalizedSchedule("MONTHLY_" + day, s);
    }

    if ("WEEKLY".equals(freq)) {
      Matcher m = WEEKLY.matcher(s);
      // The pattern is case-insensitive, so "tue 08:00" is accepted and upper-cased to WEEKLY_TUE.
      if (m.find()) {
        String dow = m.group(1).trim().toUpperCase(Locale.ROOT);
        String t = m.group(2).trim();
        return new NormalizedSchedule("WEEKLY_" + dow, t);
      }
      // A bare time with WEEKLY defaults to Monday: "03:00" becomes WEEKLY_MON.
      if (HHMM.matcher(s).matches()) {
        return new NormalizedSchedule("WEEKLY_MON", s);
      }
      throw new BizException(ErrorCode.BAD_REQUEST, "每周频率时间点格式应为：MON HH:mm（例如 MON 03:00）");
    }

    if ("MONTHLY".equals(freq)) {
      Matcher m = MONTHLY.matcher(s);
      if (m.find()) {
        int dom;
        try {
          dom = Integer.parseInt(m.group(1));
        } catch (Exception e) {
          dom = 1;
        }
        // Out-of-range days are clamped rather than rejected: "0 03:00" gives MONTHLY_1 and "45
        // 03:00" gives MONTHLY_31.
        dom = Math.min(31, Math.max(1, dom));
        String t = m.group(2).trim();
        return new NormalizedSchedule("MONTHLY_" + dom, t);
      }
      if (HHMM.matcher(s).matches()) {
        return new NormalizedSchedule("MONTHLY_1", s);
      }
      throw new BizException(ErrorCode.BAD_REQUEST, "每月频率时间点格式应为：1-31 HH:mm（例如 15 03:00）");
    }

    // 其他频率保持原样（ONCE/HOURLY/DAILY/自定义），但仍要求 HH:mm
    if (!HHMM.matcher(s).matches()) {
      throw new BizException(ErrorCode.BAD_REQUEST, "时间格式错误，应为 HH:mm");
    }
    return new NormalizedSchedule(freq, s);
  }

  /**
   * Runs today at the given time if that is still ahead; otherwise it runs one minute from now. At
   * now 10:00 with time 09:00 the result is 10:01.
   */
  private LocalDateTime once(LocalTime time, LocalDateTime now) {
    LocalDateTime candidate = LocalDateTime.of(now.toLocalDate(), time);
    if (candidate.isAfter(now)) return candidate;
    return now.plusMinutes(1);
  }

  /**
   * Uses only the minute of the time and ignores its hour. At now 10:20:30, a time of 08:45 gives
   * 10:45, while 08:15 gives 10:15, which is past, so 11:15.
   */
  private LocalDateTime hourly(LocalTime time, LocalDateTime now) {
    int minute = time.getMinute();
    LocalDateTime candidate = now.withSecond(0).withNano(0).withMinute(minute);
    if (candidate.isAfter(now)) return candidate;
    return candidate.plusHours(1);
  }

  private LocalDateTime daily(LocalTime time, LocalDateTime now) {
    LocalDateTime today = LocalDateTime.of(now.toLocalDate(), time);
    if (today.isAfter(now)) return today;
    return LocalDateTime.of(now.toLocalDate().plusDays(1), time);
  }

  /**
   * Takes this week's occurrence on or before today, then moves one week ahead if that is not
   * after now. On a Wednesday with FRI as the target, previousOrSame gives last Friday, and adding
   * a week gives this Friday.
   */
  private LocalDateTime weekly(DayOfWeek dayOfWeek, LocalTime time, LocalDateTime now) {
    LocalDate today = now.toLocalDate();
    LocalDate base = today.with(TemporalAdjusters.previousOrSame(dayOfWeek));
    LocalDateTime candidate = LocalDateTime.of(base, time);
    if (candidate.isAfter(now)) return candidate;
    return candidate.plusWeeks(1);
  }

  /**
   * The target day is capped at the month's length in both the current and the next month. For
   * example, MONTHLY_31 runs on day 30 in a 30-day month; if that moment has passed, it runs on
   * the next month's 31st or its last day.
   */
  private LocalDateTime monthly(int dayOfMonth, LocalTime time, LocalDateTime now) {
    int dom = Math.min(31, Math.max(1, dayOfMonth));
    LocalDate today = now.toLocalDate();
    YearMonth ym = YearMonth.from(today);
    int actualDom = Math.min(dom, ym.lengthOfMonth());
    LocalDate date = today.withDayOfMonth(actualDom);
    LocalDateTime candidate = LocalDateTime.of(date, time);
    if (candidate.isAfter(now)) return candidate;
    YearMonth next = ym.plusMonths(1);
    int nextActualDom = Math.min(dom, next.lengthOfMonth());
    LocalDate nextDate = LocalDate.of(next.getYear(), next.getMonth(), nextActualDom);
    return LocalDateTime.of(nextDate, time);
  }

  private record ScheduleSpec(LocalTime time, DayOfWeek dayOfWeek, Integer dayOfMonth) {}

  /**
   * Splits a raw time into the time of day plus an optional weekday or day of month. Frequencies
   * other than WEEKLY and MONTHLY must be plain HH:mm.
   */
  private static ScheduleSpec parseScheduleSpec(String frequency, String raw) {
    String s = raw == null ? "" : raw.trim();
    if (s.isEmpty()) throw new BizException(ErrorCode.BAD_REQUEST, "时间点不能为空");

    if ("WEEKLY".equals(frequency)) {
      Matcher m = WEEKLY.matcher(s);
      if (m.find()) {
        DayOfWeek dow = parseDow(m.group(1));
        return new ScheduleSpec(parseTime(m.group(2)), dow, null);
      }
      if (HHMM.matcher(s).matches()) return new ScheduleSpec(parseTime(s), DayOfWeek.MONDAY, null);
      throw new BizException(ErrorCode.BAD_REQUEST, "每周频率时间点格式应为：MON HH:mm（例如 MON 03:00）");
    }

    if ("MONTHLY".equals(frequency)) {
      Matcher m = MONTHLY.matcher(s);
      if (m.find()) {
        int dom = Integer.parseInt(m.group(1));
        return new ScheduleSpec(parseTime(m.group(2)), null, dom);
      }
      if (HHMM.matcher(s).matches()) return new ScheduleSpec(parseTime(s), null, 1);
      throw new BizException(ErrorCode.BAD_REQUEST, "每月频率时间点格式应为：1-31 HH:mm（例如 15 03:00）");
    }

    return new ScheduleSpec(parseTime(s), null, null);
  }

  /**
   * Any unrecognized or null token falls back to MONDAY instead of failing.
   */
  private static DayOfWeek parseDow(String raw) {
    String s = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
    return switch (s) {
      case "MON" -> DayOfWeek.MONDAY;
      case "TUE" -> DayOfWeek.TUESDAY;
      case "WED" -> DayOfWeek.WEDNESDAY;
      case "THU" -> DayOfWeek.THURSDAY;
      case "FRI" -> DayOfWeek.FRIDAY;
      case "SAT" -> DayOfWeek.SATURDAY;
      case "SUN" -> DayOfWeek.SUNDAY;
      default -> DayOfWeek.MONDAY;
    };
  }

  /**
   * Reads the fixed positions 0-1 and 3-4 once the pattern has matched. An hour above 23 or a
   * minute above 59 makes LocalTime.of throw a DateTimeException rather than a BizException.
   */
  private static LocalTime parseTime(String time) {
    if (time == null || !HHMM.matcher(time).matches()) {
      throw new BizException(ErrorCode.BAD_REQUEST, "时间格式错误，应为 HH:mm");
    }
    int hh = Integer.parseInt(time.substring(0, 2));
    int mm = Integer.parseInt(time.substring(3, 5));
    return LocalTime.of(hh, mm);
  }
}
