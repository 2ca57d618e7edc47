# Watches for 45 seconds, through Windows UI Automation, for Teams notification and call pop-up
# windows. Prints only counts and flags in the shape TeamsPopupProbeHandler.safeReport accepts,
# never a window name or message text.
try {
    Add-Type -AssemblyName UIAutomationClient, UIAutomationTypes -ErrorAction Stop
} catch {
    Write-Output "PROBE unavailable: UIAutomationClient"
    exit 1
}
$automation = [System.Windows.Automation.AutomationElement]
$tree = [System.Windows.Automation.TreeScope]
$buttonCondition = New-Object System.Windows.Automation.PropertyCondition(
    $automation::ControlTypeProperty, [System.Windows.Automation.ControlType]::Button)
$seen = @{}
$count = 0
$clock = [System.Diagnostics.Stopwatch]::StartNew()
Write-Output "PROBE started duration=45s"
while ($clock.Elapsed.TotalSeconds -lt 45) {
    foreach ($window in $automation::RootElement.FindAll($tree::Children, [System.Windows.Automation.Condition]::TrueCondition)) {
        try {
            $process = Get-Process -Id $window.Current.ProcessId -ErrorAction Stop
            if ($process.ProcessName -notmatch '^(ms-teams|Teams)$') { continue }
            $key = ($window.GetRuntimeId() -join '.')
            if ($seen.ContainsKey($key)) { continue }
            $buttons = @($window.FindAll($tree::Descendants, $buttonCondition))
            $names = @($buttons | ForEach-Object { $_.Current.Name })
            # Only toast and call windows carry reply, accept or decline buttons; the main window is skipped.
            $accept = [bool]($names -match 'accept|annehmen')
            $decline = [bool]($names -match 'decline|ablehnen')
            $reply = [bool]($names -match 'reply|antworten')
            if (-not ($accept -or $decline -or $reply)) { continue }
            $seen[$key] = $true
            $count++
            Write-Output ("WINDOW seconds={0} buttons={1} accept={2} decline={3} reply={4}" -f `
                [int]$clock.Elapsed.TotalSeconds, $buttons.Count, $accept, $decline, $reply)
        } catch {
            continue
        }
    }
    Start-Sleep -Milliseconds 500
}
Write-Output "PROBE finished windows=$count"
